/*
 * Central store of fixed browser constants (colors, preference keys, URL lists) plus static
 * helpers that read and write boolean, int and theme values in one private SharedPreferences file
 * named by SHARED_PREF, obtained each time through MbmApp.getContext(). The color and logo getters
 * layer on top of getSetting and getTheme: incognito mode wins over night mode, which wins over
 * the stored theme index. Several mutable statics (screen size, density, night-mode flag) are
 * shared process-wide and read by isFullScreenDefault and callers, so they must be assigned before
 * being relied on. Every setter uses commit, which writes synchronously on the calling thread.
 */
package com.zaltatra.mbm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class Settings {
	  public static final boolean DEBUG_MODE = false;
	  public static final boolean DEMO_MODE = false;


	// ============================================================
	// CONST

	public static final String APPVERSION = "2.5";

	/**
	 * Not final, unlike the flags above, so it can be switched at runtime and every reader sees
	 * the shared value.
	 */
	public static boolean YOUTUBE_DOWNLOAD = false;


	/**
	 * Built once at class load by concatenating APPVERSION into the token after the engine name,
	 * so changing APPVERSION changes the advertised agent string too.
	 */
	public static final String desktopUserAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB) AppleWebKit/537.11 (KHTML, like Gecko) MBMANDR/"+APPVERSION+" Safari/537.11";
	public static String defaultUserAgent = "";

	/**
	 * Colors are packed ARGB ints; the leading ff byte makes each of these fully opaque.
	 */
	public static final int BAR_INCOGNITO_COLOR = 0xff6b6b6b;

	public static final int BAR_COLOR_CLASSIC = 0xff37617a;
	public static final int BAR_COLOR_BLACK = 0xff000000;
	public static final int BAR_COLOR_DARK_BLUE = 0xff415359;
	public static final int BAR_COLOR_GREEN = 0xff386b41;
	public static final int BAR_COLOR_RED = 0xff771616;

	public static final int HOMEPAGE_COLOR_CLASSIC = 0xff4580a8;
	public static final int HOMEPAGE_COLOR_DARK_BLUE = 0xff657f88;
	public static final int HOMEPAGE_COLOR_GREEN = 0xff4b8e56;
	public static final int HOMEPAGE_COLOR_RED = 0xff873e3e;


	public static final int PROGRESS_START_COLOR = 0xffffa238;
	public static final int PROGRESS_FINISH_COLOR = 0xff2fc415;
	/**
	 * Alpha byte 0x77 makes this background partly transparent, unlike the opaque start and finish
	 * colors.
	 */
	public static final int PROGRESS_BGR_COLOR = 0x77808080;

	/**
	 * Name of the single private preferences file that every getter and setter below opens.
	 */
	public static final String SHARED_PREF = "MBMANDR";

	public static final String PREF_WS_ZOOM = "ws_zoom";
	public static final String PREF_WS_THEME_COLOR = "ws_theme_color";
	/**
	 * Integer keys (zoom, theme, bookmark count) share this file with the boolean keys but are
	 * only accessed through the typed getInt/putInt helpers below.
	 */
	public static final String PREF_BM_COUNT = "bm_count";


	public static final String PREF_WS_INCOGNITO_MODE = "ws_incognito_mode";
	public static final String PREF_WS_NIGHT_MODE = "ws_night_mode";
	public static final String PREF_WS_FULLSCREEN = "ws_fullscreen";
	public static final String PREF_WS_EXIT_SHOW = "exit_show";

	public static final String PREF_CLEAR_HISTORY = "clear_history";
	public static final String PREF_CLEAR_CACHE = "clear_cache";
	public static final String PREF_CLEAR_AB = "clear_ab_white_list";

	public static final String PREF_AB_ENABLED = "ab_enabled";
	/**
	 * The keys above are read through getSetting and default to false unless listed in its
	 * default-true check.
	 */
	public static final String PREF_WS_BIGBUTTONS = "ws_bigbuttons";
	
	public static int SHOW_TRANSLATIONS_TABLE = -1;

  // когда отображаем изображения
  public static final String PREF_WS_SHOW_IMAGES = "ws_show_images";
  public static final String PREF_WS_SHOW_FLASH = "ws_show_flash";
  public static final String PREF_WS_SHOW_AB_IMAGE = "ws_show_ab_image";

	public static final String PREF_WS_SHOW_JAVA = "ws_show_java";
	public static final String PREF_WS_BLOCK_AB_IMAGES = "ws_block_ab_images";
  public static final String PREF_WS_BLOCK_AB_SOCIAL = "ws_block_ab_social";


  public static final String PREF_MOBILE_MODE = "user_agent_mobile";

	/**
	 * Zero until assigned elsewhere; with both at zero isFullScreenDefault falls through to true.
	 */
	public static int SCREEN_X = 0;
	public static int SCREEN_Y = 0;
	
	/**
	 * Process-wide flag with no reset here, so whoever sets it is responsible for clearing it
	 * after acting on it.
	 */
	public static boolean NIGHT_MODE_CHANGED = false;

  public static final String FLASH_PLUGIN_APK_NAME = "flashplugin.apk";
  /**
   * Expected byte length of the downloaded plugin package named by FLASH_PLUGIN_APK_NAME.
   */
  public static final long FLASH_PLUGIN_APK_SIZE = 4708544l;

  public static final String FLASH_PLUGIN_APK_URL = "http://download.macromedia.com/pub/flashplayer/installers/archive/android/11.1.115.54/install_flash_player_ics.apk";

	public static final String FLASH_PLUGIN_SITE_URL = "http://helpx.adobe.com/flash-player/kb/archived-flash-player-versions.html";

	// ============================================================

	public static final String TYPE_ASSIST_DEFAULT[] = {
		"google.com",
		"translate.google.com",
		"images.google.com",
		"maps.google.com",
		"video.google.com",
		"facebook.com",
		"youtube.com",
		"yahoo.com",
		"live.com",
		"wikipedia.org",
		"en.wikipedia.org",
		"blogger.com",
		"baidu.com",
		"msn.com",
		"twitter.com",
		"wordpress.com",
		"myspace.com",
		"microsoft.com",
		"amazon.com",
		"bing.com",
		"ebay.com",
		"ebay.co.uk",
		"ebay.de",
		"yandex.ru",
		"flickr.com",
		"mail.com",
		"inbox.com",
		"gmail.com",
		"vkontakte.ru",
		"imdb.com",
		"bbc.co.uk",
		"go.com",
		"aol.com",
		"apple.com",
		"blogspot.com",
		"ask.com",
		"cnn.com",
		"cnet.com",
		"livejournal.com",
		"odnoklassniki.ru",
		"dailymotion.com",
		"weather.com",
		"filestube.com",
		"spiegel.de",
		"fastbrowsersearch.com",
		"indiatimes.com",
		"wordpress.org",
		"vimeo.com",
		"lenta.ru",
		"habrahabr.ru",
		"sql.ru",
		"browser-maker.example",
		"rsdn.ru",
		"stackoverflow.com",
		"d3.ru",
		"computerworld.com",
		"netflix.com",
		"engadget.com", 
		"linkedin.com", 
		"sina.com.cn", 
		"taobao.com",
		"fishki.net",
		"qq.com",
		"news.yahoo.com",
		"news.google.com",
		"hotels.com",
		"china.com",
		"amazon.de",
		"rutube.ru",
		"mail.ru",
		"gismeteo.com",
		"gismeteo.ru", 
		"lurkmore.ru"
		
	};

	/**
	 * Entries are bare fragments, some ending in a dot, so one entry can cover several domains or
	 * paths that contain it.
	 */
	public static final String FIXED_WHITE_AB[] = {
		"slon.ru", 
		"redtubefiles.",
		"scene7.com",
    "wixstatic.",
    "licdn.",
		"google.", 
		"ytimg.", 
		"yimg.", 
		"wikimedia.", 
		"lygo.", 
		"turner.", 
		"aol.", 
		"gstatic.",
		"lycos.", 
		"bing.",
		"vimeocdn.",
		"facebook.",
		"youtube.",
		"yahoo.",
		"live.com",
		"wikipedia.",
		"blogcdn.com",
		"blogger.com",
		"dmcdn.net",
		"fbcdn.net",
		"favicon.ico",
		"vk.com/video_", 
		"vkontakte.ru/video_",
		"bbcimg.co.uk",
    "video-loader.com",
    "disqus.com",
    "ggpht.com",
    "googleapis.com",
    "aimg.us",
    "staticworld.net",
    "amazonaws.com",
    "gismeteo.com",
    "dropbox.com",
    "phandroid.com",
    "vk.com",
    "ljplus.ru",
    "adobe.com",
    "viddler.com",
    "euroinvestor.com",
    "zune.net",
    "livejournal.",
    "lj-toys.com",
    "hypercomments.com",
    "fyre.co",
    "wordpress.com",
    "habrastorage.",
    "vimeo.com"
	};

	/**
	 * File names only; the directory they resolve against is decided by the code that opens them.
	 */
	public static final String CACHE_DB = "webviewCache.db";
	public static final String WEB_DB = "webview.db";
	public static final String DATA_FILE = "mbmandr.dat";

  // основной фильтр заблокирует все запросы которые содержат следующие пути или подстроки
   public static final String BANNER_FILTER_LIST[] = {
      "/analytics.query.",
      "/y.analytics.",
      "/promo-content",
      "/promo_cat",
      "tns-counter",
      "_ads.js",
      "-ads.js",
      "/ads.js",
      ".ad?",
      "googlesyndication.com/",
      "googleadservices.com/",
      "adnxs.com/",
      "adroll.com/",
      "/advert/",
      "-advert.",
      "teasernet.com",
      "undere.com",
      "scorecardresearch.com",
      ".analytics.edgesuite.",
      "/static.creatives.",
      "-ban-",
      "/adv/",
      "?advplace",
      "doublepimp.com/",
      "plenomedia.com/",
      "/ad_script",
      ".longtailvideo.com",
      "/iframes/",
      "/_/apps-static/_/",
      "/adbucks/",
      "addthisedge.com/",
      "addthis.com/",
      ".exoclick.",
      "poptracking?",
      "/adcreative2/",
      ".google-analytics.com/",
      "/counter.",
      "/ads/",
      "/adcount/",
      "advertising.com/",
      "begun.ru/",
      ".agitmedia.com/",
      ".dt00.net",
      "luxup.ru/",
      "adriver.ru",
      "doubleclick.net",

      "banner",
      "adsence",
      "addclick",
      "advbnr.aspx",
      "advban.aspx",
      "adbnr.aspx",
      "adban.aspx",
      "/advert",
      "/getadv",
      "/ad/sponsor",
      "/adiframe",
      "/adimage.aspx",
      "/adimage.php?",
      "/adimages",
      "/adinjector",
      "/adinsert",
      "/adlink.",
      "/adlink_",
      "/adlinks.",
      "/ads-1.js",
      "/ads-2.js",
      "/adserve",
      "/get-ad.php?",
      "/get_player_ads_",
      "/getad.php?",
      "/getad.php|",
      "/getad?n=",
      "/getadframe.",
      "/getsponslinks.",
      "/getsponslinksauto.",
      "/getvdopiaads.",
      "/getvideoad.",
      "/gfx/ads/*",
      "/glam_ads.",
      "google-ad",
      "/google_afc.",
      "/googlead-",
      "/googlead.",
      "/googleadhtml/*",
      "/googleads-",
      "/googleads.html",
      "/googleads.js",
      "/googleads2.",
      "/googleads_",
      "/googleadsense.",
      "/graphics/ad_",
      "/iframe-ads/*",
      "/iframe/ad/*",
      "/iframe_ad.",
      "/iframe_ads/*",
      "/iframe_ads?",
      "/iframe_chitika_",
      "/iframead.",
      "/iframeadsensewrapper.",
      "/im-ad/im-",
      "/images/ad-",
      "/images/ad/*",
      "/images/ad1.",
      "/images/ad_",
      "/images/ads-",
      "/images/ads/*",
      "/img/ad_",
      "/img/ads/*",
      "/img/sponsor/*",
      "/inc/ads/*",
      "/include/ads/*",
      "/includes/ad_",
      "/includes/ads/*",
      "/page-ads.",
      "/pagead/ads?",
      "/pagead/imgad?",
      "/pageadimg/*",
      "/pageads/*",
      "/show_ad.",
      "/show_ad_",
      "/show_ads.js?",
      "/show_ads_",
      "/show_afs_ads.",
      "/showad.",
      "/showad/*",
      "/showads.",
      "/special-ads/*",
      "/special_ads/*",
      "/spo_show.asp?",
      "/sponsimages/*",
      "/sponslink_",
      "/sponsor-ad|",
      "/sponsorad.",
      "/sponsoradds/*",
      "/sponsorads/*",
      "/sponsored_links_",
      "/sponsored_text.",
      "/sponsored_top.",
      "/sponsoredlinks.",
      "/sponsoredlinks/",
      "/sponsors_box.",
      "/videoads.",
      "/videoads/",
      "?*&adspace=",
      "?*&clientype=*&adid=",
      "?*&google_adpage=",
      "?*&googleadword=",
      "?ad_ids=*&referer=",
      "?ad_type=",
      "?ad_width=",
      "?adarea=",
      "?adclass=",
      "?adpage=",
      "_ads.php?",
      "_ads_reporting.",
      "_adserve/",
      "_adtitle.",
      "_advert.",
      "_advert1.",
      "_advertisement.",
      "_advertisement_",
      "_adwrap.",
      "_images/ads/",
      "_overlay_ad.",
      "_topad.php",
      "_videoad.",
      "/ads-",
      "/ads.",
      "ad.doubleclick.",
      "?ad_type=pop&"
    };

	/**
	 * Same substring style as BANNER_FILTER_LIST but limited to social-network widget and tracking
	 * scripts, kept separate so it can be gated by its own preference key.
	 */
	public static final String SOCIAL_FILTER_LIST[] = {
      "apis.google.com/_/scs/apps-static/",
      "apis.google.com/_/+1/fastbutton",
      "apis.google.com/js/plusone.js",
      "google.com/buzz/api/",
      "/o.sa.aol.com/",
      "/connect.facebook.net/",
      "/c.aol.com/",
      "static.ak.facebook.com/",
      "/profile.ak.fbcdn.net/hprofile-ak",
      ".facebook.com/plugins/",
      "/static.ak.fbcdn.net/",
      ".facebook.com/connect/ping?",
      "/platform.tumblr.com/",
      "/platform.twitter.com/",
  };

	public static MbmData data;

	/**
	 * Overwrites any stored value for par; commit blocks until the write finishes and its success
	 * result is ignored.
	 */
	public static void setSetting(String par, boolean val) {
		  SharedPreferences settings = MbmApp.getContext().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
		  SharedPreferences.Editor editor = settings.edit();
		  editor.putBoolean(par, val);
		  editor.commit();
	}
	
	/**
	 * Missing keys fall back to a per-key default instead of a single false, so a fresh install
	 * starts with these features on.
	 */
	public static boolean getSetting(String par) {
    boolean defval = false;

    // Only these keys default to true when never stored; any other key, including incognito and
    // night mode, defaults to false. A stored value always overrides the default.
    if (par.equals(PREF_MOBILE_MODE) || par.equals(PREF_WS_SHOW_IMAGES) || par.equals(PREF_WS_SHOW_JAVA) ||
        par.equals(PREF_WS_SHOW_FLASH) || par.equals(PREF_WS_SHOW_AB_IMAGE) ||
        par.equals(PREF_MOBILE_MODE) || par.equals(PREF_WS_EXIT_SHOW)) {
      defval = true;
    }
		// Reopens the preferences each call, so the result reflects the latest committed
		// setSetting.
		return MbmApp.getContext().
		  getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).getBoolean(par, defval);
	}

  /**
   * Decides whether full screen should be on when the user has not chosen, using the cached
   * SCREEN_X and SCREEN_Y.
   */
  public static boolean isFullScreenDefault() {

    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2) {
      return false; // on this version
    }

    // Large screens in either orientation keep the bars: 1280x800 and 800x1280 both return false,
    // while 720x1280 fails both checks and returns true.
    if (SCREEN_X >= 1280 && SCREEN_Y >= 800) {
      return false;
    } else  if (SCREEN_X >= 800 && SCREEN_Y >= 1280) {
      return false;
    } else {
      return true;
    }
  }

	/**
	 * Incognito is checked first, so with both incognito and night mode on the bar is
	 * BAR_INCOGNITO_COLOR, not black.
	 */
	public static int getBarBgrColor() {
		int bgr = BAR_COLOR_CLASSIC;
		if (Settings.getSetting(Settings.PREF_WS_INCOGNITO_MODE)) {
		  bgr = BAR_INCOGNITO_COLOR;
		} else if (Settings.getSetting(Settings.PREF_WS_NIGHT_MODE)) {
      bgr = Settings.BAR_COLOR_BLACK;
		} else {
		  // Theme indexes outside 0 to 4 match no case and keep the classic color set before the
		  // switch; for example a stored theme of 7 yields BAR_COLOR_CLASSIC.
		  switch (Settings.getTheme()) {
		    case 0:
		      bgr = BAR_COLOR_CLASSIC;
		      break;
        case 1:
          bgr = BAR_COLOR_BLACK;
          break;
		    case 2:
		      bgr = BAR_COLOR_DARK_BLUE;
		      break;
		    case 3:
		      bgr = BAR_COLOR_GREEN;
		      break;
		    case 4:
		      bgr = BAR_COLOR_RED;
		      break;
		  }
		}
		return bgr;
	}
	
	/**
	 * Same precedence as getBarBgrColor but with lighter homepage shades; incognito and night mode
	 * reuse the bar colors.
	 */
	public static int getHomepageBgrColor() {
    int bgr = HOMEPAGE_COLOR_CLASSIC;
    if (Settings.getSetting(Settings.PREF_WS_INCOGNITO_MODE)) {
      bgr = BAR_INCOGNITO_COLOR;
    } else if (Settings.getSetting(Settings.PREF_WS_NIGHT_MODE)) {
      bgr = Settings.BAR_COLOR_BLACK;
		} else {
      switch (Settings.getTheme()) {
        case 0:
          bgr = HOMEPAGE_COLOR_CLASSIC;
          break;
        case 1:
          // No separate homepage black exists, so theme 1 reuses the bar black and the homepage
          // matches the bar.
          bgr = BAR_COLOR_BLACK;
          break;
        case 2:
          bgr = HOMEPAGE_COLOR_DARK_BLUE;
          break;
        case 3:
          bgr = HOMEPAGE_COLOR_GREEN;
          break;
        case 4:
          bgr = HOMEPAGE_COLOR_RED;
          break;
      }
    }
		return bgr;
	}
	
	/**
	 * Returns a drawable resource id; unlike the color getters it ignores the theme index, so only
	 * incognito and night mode change the logo.
	 */
	public static int getHomepageLogo() {
	  int resId = R.drawable.small_homepage_logo;
    if (Settings.getSetting(Settings.PREF_WS_INCOGNITO_MODE)) {
      resId = R.drawable.small_homepage_incognito_logo;
    } else if (Settings.getSetting(Settings.PREF_WS_NIGHT_MODE)) {
      resId = R.drawable.small_homepage_night_logo;
    }
    return resId;
	}
	
	/**
	 * Returns 0, the classic theme, when no theme has been stored.
	 */
	public static int getTheme() {
	  return MbmApp.getContext().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).getInt(PREF_WS_THEME_COLOR, 0);		
	}
	
	/**
	 * No range check, so any int is stored; values outside 0 to 4 later fall back to the classic
	 * colors.
	 */
	public static void setTheme(int color) {
    SharedPreferences settings = MbmApp.getContext().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(PREF_WS_THEME_COLOR, color);
    editor.commit();
	}	
	
	/**
	 * Returns 0 when no zoom has been saved; the meaning of the stored value is left to the
	 * caller.
	 */
	public static int getZoom() {
    return MbmApp.getContext().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).getInt(PREF_WS_ZOOM, 0);   
	}
	
	public static void setZoom(int zoom) {
    SharedPreferences settings = MbmApp.getContext().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(PREF_WS_ZOOM, zoom);
    editor.commit();
  }

	/**
	 * Defaults to -1 rather than 0 so callers can tell a count that was never stored from a stored
	 * count of zero.
	 */
	public static int getBookmarksCount() {
    return MbmApp.getContext().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).getInt(PREF_BM_COUNT, -1);
	}
	
	public static void setBookmarksCount(int count) {
    SharedPreferences settings = MbmApp.getContext().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(PREF_BM_COUNT, count);
    editor.commit();
	}

  /**
   * Not initialized here, so it reads 0.0f until some caller assigns it.
   */
  public static float DENSITY;

}
