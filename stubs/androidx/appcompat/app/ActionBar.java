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

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setDisplayShowHomeEnabled(boolean enabled) {
        bar.setDisplayShowHomeEnabled(enabled);
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        bar.setDisplayShowTitleEnabled(enabled);
    }

    public void setDisplayUseLogoEnabled(boolean enabled) {
        bar.setDisplayUseLogoEnabled(enabled);
    }

    public void setLogo(int resId) {
        bar.setLogo(resId);
    }

    public void setNavigationMode(int mode) {
        bar.setNavigationMode(mode);
    }

    public Tab newTab() {
        return new Tab(bar.newTab());
    }

    public void addTab(Tab tab, boolean selected) {
        bar.addTab(tab.tab, selected);
    }

    public Tab getTabAt(int index) {
        return (Tab) bar.getTabAt(index).getTag();
    }

    public interface TabListener {
        void onTabReselected(Tab tab, FragmentTransaction ft);

        void onTabSelected(Tab tab, FragmentTransaction ft);

        void onTabUnselected(Tab tab, FragmentTransaction ft);
    }

    public static class Tab {
        final android.app.ActionBar.Tab tab;

        Tab(android.app.ActionBar.Tab tab) {
            this.tab = tab;
            tab.setTag(this);
        }

        public void setText(CharSequence text) {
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
                    // The transaction passed on is always null here, while AppCompat passes one
                    // when the activity is a FragmentActivity.
                    listener.onTabReselected(Tab.this, null);
                }

                public void onTabSelected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.onTabSelected(Tab.this, null);
                }

                public void onTabUnselected(android.app.ActionBar.Tab t, android.app.FragmentTransaction ft) {
                    listener.onTabUnselected(Tab.this, null);
                }
            });
        }
    }
}
