// Stand-in for AndroidX AppCompat's ActionBar: hands on to the platform action bar and its tabs.
package androidx.appcompat.app;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;

public class ActionBar {
    public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void v(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void w(boolean enabled) {
        bar.setDisplayShowHomeEnabled(enabled);
    }

    public void x(boolean enabled) {
        bar.setDisplayShowTitleEnabled(enabled);
    }

    public void y(boolean enabled) {
        bar.setDisplayUseLogoEnabled(enabled);
    }

    public void z(int resId) {
        bar.setLogo(resId);
    }

    public void A(int mode) {
        bar.setNavigationMode(mode);
    }

    public Tab o() {
        return new Tab(bar.newTab());
    }

    public void addTab(Tab tab, boolean selected) {
        bar.addTab(tab.tab, selected);
    }

    public Tab getTabAt(int index) {
        return (Tab) bar.getTabAt(index).getTag();
    }

    public interface TabListener {
        void a(Tab tab, FragmentTransaction ft);

        void b(Tab tab, FragmentTransaction ft);

        void c(Tab tab, FragmentTransaction ft);
    }

    public static class Tab {
        final android.app.ActionBar.Tab tab;

        Tab(android.app.ActionBar.Tab tab) {
            this.tab = tab;
            tab.setTag(this);
        }

        public void i(CharSequence text) {
            tab.setText(text);
        }

        public void setCustomView(View view) {
            tab.setCustomView(view);
        }

        public View getCustomView() {
            return tab.getCustomView();
        }

        public int getPosition() {
            return tab.getPosition();
        }

        public void setTabListener(final TabListener listener) {
            tab.setTabListener(new android.app.ActionBar.TabListener() {
                public void onTabReselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.a(Tab.this, null);
                }

                public void onTabSelected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.b(Tab.this, null);
                }

                public void onTabUnselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.c(Tab.this, null);
                }
            });
        }
    }
}
