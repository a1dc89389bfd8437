package com.jalrarel.greatwhitelabel;

/**
 * Resource ids by the names the screens use.
 */
public final class GeneratedClass {
  public static final class Anims {
    public static final int ARTICLE_ENTER = R.anim.slide_in_up;
    public static final int LIST_EXIT = R.anim.slide_out_up;
    public static final int MAIN_SCREEN = R.anim.stay;
    public static final int OVERLAY_ENTER = R.anim.fade_in;
    public static final int OVERLAY_EXIT = R.anim.fade_out;
    public static final int PREVIOUS_ENTER = R.anim.slide_in_down;
    public static final int IMAGE_EXIT = R.anim.slide_out_down;
    public static final int openEnter = R.anim.slide_in_up;
    public static final int openExit = R.anim.slide_out_up;
    public static final int closeEnter = R.anim.slide_in_down;
    public static final int closeExit = R.anim.slide_out_down;
  }

  public static final class Drawables {
    public static final int HOME_UP = R.drawable.ic_home_up;
    public static final int actionBarIcon = R.drawable.ic_action_bar;
    public static final int favouriteOn = R.drawable.ic_favourite_on;
    public static final int favouriteOff = R.drawable.ic_favourite_off;
    public static final int playOverlay = R.drawable.play_overlay;
  }

  public static final class IdRes {
    public static final int adCountdown = R.id.ad_countdown;
    public static final int adWebView = R.id.ad_web_view;
    public static final int closeAdButton = R.id.close_ad_button;
    public static final int dismissCountdownButton = R.id.dismiss_countdown_button;
    public static final int articleList = R.id.article_list;
    public static final int loadMoreButton = R.id.listing_more_button;
    public static final int loadingMore = R.id.listing_more_button_overlay;
    public static final int favouritesHelp = R.id.favourites_help;
    public static final int imageView = R.id.image_view;
    public static final int captionLayout = R.id.caption_layout;
    public static final int captionView = R.id.caption_view;
    public static final int sourceView = R.id.source_view;
    public static final int contentWebView = R.id.content_web_view;
    public static final int articleLayout = R.id.article_layout;
    public static final int topAdWebView = R.id.top_ad_web_view;
    public static final int galleryLayout = R.id.gallery_layout;
    public static final int headerImageFrame = R.id.header_image_frame;
    public static final int headerImage = R.id.header_image;
    public static final int headerImageNext = R.id.header_image_next;
    public static final int thumbnailContainer = R.id.thumbnail_container;
    public static final int headline = R.id.headline;
    public static final int subheadline = R.id.subheadline;
    public static final int author = R.id.author;
    public static final int publishDate = R.id.publish_date;
    public static final int disqusWebView = R.id.disqus_web_view;
    public static final int bottomAdWebView = R.id.bottom_ad_web_view;
    public static final int menuShare = R.id.menu_share;
    public static final int menuFavourite = R.id.menu_favourite;
  }

  public static final class LayoutRes {
    public static final int splashScreen = R.layout.activity_splash_screen;
    public static final int adLayout = R.layout.activity_full_launch_advert;
    public static final int articleView = R.layout.activity_article_view;
    public static final int loadingView = R.layout.activity_loading;
    public static final int loadingLayout = R.layout.activity_loading;
    public static final int favouritesLayout = R.layout.activity_article_list;
    public static final int searchLayout = R.layout.activity_article_list;
    public static final int loadMoreFooter = R.layout.listitem_more_button;
    public static final int imageLayout = R.layout.activity_single_image_view;
    public static final int webViewLayout = R.layout.activity_generic_web_view;
  }

  public static final class LayoutIds {
    public static final int standardListItem = R.layout.listitem_standard;
    public static final int featuredListItem = R.layout.listitem_featured;
    public static final int advertListItem = R.layout.listitem_adsensehtml;
  }

  public static final class ViewIds {
    public static final int headline = R.id.headline;
    public static final int abstractText = R.id.abstract_text;
    public static final int date = R.id.date;
    public static final int updated = R.id.updated;
    public static final int icon = R.id.icon;
    public static final int thumbnail = R.id.thumbnail;
    public static final int badge = R.id.badge;
    public static final int progress = R.id.progress;
    public static final int advertWebView = R.id.ad_web_view;
  }
}
