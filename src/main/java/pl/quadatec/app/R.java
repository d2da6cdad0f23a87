package pl.quadatec.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 2130903040;

    public static int archive = 2130903043;

    public static int archive_tint = 2130903044;

    public static int bg = 2130903045;

    public static int button_text = 2130903046;

    public static int dlg_btn_text = 2130903049;

    public static int error = 2130903050;

    public static int focus = 2130903058;

    public static int live_red = 2130903059;

    public static int net_bad = 2130903060;

    public static int net_good = 2130903061;

    public static int net_mid = 2130903062;

    public static int net_none = 2130903063;

    public static int on_focus = 2130903066;

    public static int poster_title = 2130903067;

    public static int row_selected = 2130903068;

    public static int row_text = 2130903069;

    public static int surface = 2130903070;

    public static int surface_focus = 2130903071;

    public static int text = 2130903072;

    public static int text_dim = 2130903073;

    public static int text_faint = 2130903074;

    public static int tile_icon = 2130903075;

    public static int tile_label = 2130903076;
  }

  public static final class drawable {
    private drawable() {}

    public static int archive_bg = 2131034113;

    public static int bg_home = 2131034114;

    public static int bg_live = 2131034115;

    public static int button_bg = 2131034116;

    public static int carousel_border = 2131034117;

    public static int carousel_scrim = 2131034118;

    public static int cast_bg = 2131034119;

    public static int counter_chip_bg = 2131034120;

    public static int dlg_bg = 2131034121;

    public static int dlg_btn_bg = 2131034122;

    public static int epg_now_bg = 2131034123;

    public static int header_line = 2131034205;

    public static int ic_archive = 2131034206;

    public static int ic_buffer = 2131034207;

    public static int ic_chat = 2131034214;

    public static int ic_clean = 2131034215;

    public static int ic_idea = 2131034216;

    public static int ic_lock = 2131034217;

    public static int ic_logo = 2131034218;

    public static int ic_logout = 2131034219;

    public static int ic_movie = 2131034220;

    public static int ic_person = 2131034221;

    public static int ic_series = 2131034222;

    public static int ic_settings = 2131034223;

    public static int ic_speed = 2131034224;

    public static int ic_star = 2131034225;

    public static int ic_stream = 2131034226;

    public static int ic_tv = 2131034227;

    public static int ic_update = 2131034228;

    public static int ic_youtube = 2131034229;

    public static int info_gradient = 2131034230;

    public static int input_bg = 2131034231;

    public static int live_badge = 2131034232;

    public static int logo_placeholder = 2131034233;

    public static int net_dot = 2131034234;

    public static int panel_bg = 2131034248;

    public static int pin_box = 2131034249;

    public static int poster_bg = 2131034250;

    public static int poster_title_bg = 2131034251;

    public static int preview_bg = 2131034252;

    public static int row_bg = 2131034253;

    public static int seg_bg = 2131034254;

    public static int splash_full = 2131034255;

    public static int splash_logo = 2131034256;

    public static int tier_chip_bg = 2131034257;

    public static int tile_active_bg = 2131034258;

    public static int tile_bg = 2131034259;

    public static int tv_banner = 2131034260;
  }

  public static final class id {
    private id() {}

    public static int accountInfo = 2131165217;

    public static int archive = 2131165225;

    public static int badge = 2131165227;

    public static int bar = 2131165228;

    public static int cBorder = 2131165231;

    public static int cDesc = 2131165232;

    public static int cMeta = 2131165233;

    public static int cPoster = 2131165234;

    public static int cRoot = 2131165235;

    public static int cShade = 2131165236;

    public static int cTitle = 2131165237;

    public static int carInfo = 2131165238;

    public static int carInfoCast = 2131165239;

    public static int carInfoMeta = 2131165240;

    public static int carInfoPlot = 2131165241;

    public static int carInfoTitle = 2131165242;

    public static int carousel = 2131165243;

    public static int cast = 2131165244;

    public static int castHeader = 2131165245;

    public static int castName = 2131165246;

    public static int castPhoto = 2131165247;

    public static int catHeader = 2131165248;

    public static int catList = 2131165249;

    public static int chHeader = 2131165251;

    public static int chList = 2131165252;

    public static int chStatus = 2131165253;

    public static int changelog = 2131165254;

    public static int channel = 2131165255;

    public static int chatList = 2131165256;

    public static int chatRefresh = 2131165257;

    public static int chatScroll = 2131165258;

    public static int chatStatus = 2131165259;

    public static int chatWrite = 2131165260;

    public static int checkBtn = 2131165261;

    public static int code = 2131165263;

    public static int cover = 2131165264;

    public static int current = 2131165265;

    public static int dGenre = 2131165266;

    public static int dMeta = 2131165267;

    public static int dPeople = 2131165268;

    public static int dPlot = 2131165269;

    public static int dPoster = 2131165270;

    public static int dResume = 2131165271;

    public static int dTitle = 2131165272;

    public static int dayList = 2131165273;

    public static int days = 2131165274;

    public static int desc = 2131165275;

    public static int details = 2131165276;

    public static int deviceInfo = 2131165277;

    public static int dlgNo = 2131165279;

    public static int dlgText = 2131165280;

    public static int dlgTitle = 2131165281;

    public static int dlgYes = 2131165282;

    public static int epHeader = 2131165284;

    public static int epList = 2131165285;

    public static int epMeta = 2131165286;

    public static int epThumb = 2131165287;

    public static int epTitle = 2131165288;

    public static int epgBox = 2131165289;

    public static int epgChannel = 2131165290;

    public static int epgDesc = 2131165291;

    public static int epgLogo = 2131165292;

    public static int freshHeader = 2131165348;

    public static int hello = 2131165349;

    public static int hint = 2131165351;

    public static int inCancel = 2131165354;

    public static int inEdit = 2131165355;

    public static int inError = 2131165356;

    public static int inSend = 2131165357;

    public static int inText = 2131165358;

    public static int inTitle = 2131165359;

    public static int infoBar = 2131165361;

    public static int infoChannel = 2131165362;

    public static int infoHint = 2131165363;

    public static int infoLogo = 2131165364;

    public static int infoNext = 2131165365;

    public static int infoNow = 2131165366;

    public static int infoProgress = 2131165367;

    public static int installBtn = 2131165368;

    public static int list = 2131165374;

    public static int listHeader = 2131165375;

    public static int loginBtn = 2131165376;

    public static int logo = 2131165377;

    public static int meta = 2131165378;

    public static int modeSwitch = 2131165379;

    public static int name = 2131165380;

    public static int netDot = 2131165381;

    public static int netText = 2131165382;

    public static int num = 2131165389;

    public static int password = 2131165392;

    public static int pickDesc = 2131165393;

    public static int pickLeft = 2131165394;

    public static int pickName = 2131165395;

    public static int pickRight = 2131165396;

    public static int pickRow = 2131165397;

    public static int pickTitle = 2131165398;

    public static int pin1 = 2131165399;

    public static int pin2 = 2131165400;

    public static int pin3 = 2131165401;

    public static int pin4 = 2131165402;

    public static int pinText = 2131165403;

    public static int pinTitle = 2131165404;

    public static int playerView = 2131165405;

    public static int poster = 2131165407;

    public static int posterBox = 2131165408;

    public static int preview = 2131165409;

    public static int previewBox = 2131165410;

    public static int previewStatus = 2131165411;

    public static int progHeader = 2131165412;

    public static int progList = 2131165413;

    public static int progress = 2131165414;

    public static int pwBox = 2131165415;

    public static int radioBtn = 2131165416;

    public static int radioInfo = 2131165417;

    public static int radioList = 2131165418;

    public static int rating = 2131165419;

    public static int refreshBtn = 2131165420;

    public static int sMeta = 2131165423;

    public static int sName = 2131165424;

    public static int sPlot = 2131165425;

    public static int seasonList = 2131165426;

    public static int setAccount = 2131165427;

    public static int setAspect = 2131165428;

    public static int setAspectSub = 2131165429;

    public static int setBuffer = 2131165430;

    public static int setBufferSub = 2131165431;

    public static int setCache = 2131165432;

    public static int setCacheSub = 2131165433;

    public static int setChat = 2131165434;

    public static int setChatSub = 2131165435;

    public static int setContact = 2131165436;

    public static int setExpiry = 2131165437;

    public static int setFormat = 2131165438;

    public static int setFormatSub = 2131165439;

    public static int setLogout = 2131165440;

    public static int setPin = 2131165441;

    public static int setPinSub = 2131165442;

    public static int setPlayer = 2131165443;

    public static int setPlayerSub = 2131165444;

    public static int setPromo = 2131165445;

    public static int setPromoText = 2131165446;

    public static int setPromoTitle = 2131165447;

    public static int setReset = 2131165448;

    public static int setServer = 2131165449;

    public static int setSources = 2131165450;

    public static int setSourcesBox = 2131165451;

    public static int setSourcesHint = 2131165452;

    public static int setSpeed = 2131165453;

    public static int setUpdate = 2131165454;

    public static int setVersion = 2131165455;

    public static int spAdvBox = 2131165456;

    public static int spAdvice = 2131165457;

    public static int spAgain = 2131165458;

    public static int spGaugeDown = 2131165459;

    public static int spGaugePing = 2131165460;

    public static int spIp = 2131165461;

    public static int spPingSub = 2131165462;

    public static int spPingVal = 2131165463;

    public static int spStatus = 2131165464;

    public static int spTier4K = 2131165465;

    public static int spTierFHD = 2131165466;

    public static int spTierHD = 2131165467;

    public static int spTierSD = 2131165468;

    public static int spVerdict = 2131165469;

    public static int spinner = 2131165471;

    public static int star = 2131165472;

    public static int status = 2131165473;

    public static int statusBox = 2131165474;

    public static int statusText = 2131165475;

    public static int subtitle = 2131165476;

    public static int tag = 2131165478;

    public static int tileLive = 2131165495;

    public static int tileSeries = 2131165496;

    public static int tileSettings = 2131165497;

    public static int tileVod = 2131165498;

    public static int tileYt = 2131165499;

    public static int time = 2131165500;

    public static int title = 2131165501;

    public static int tvRow = 2131165502;

    public static int username = 2131165503;

    public static int versionInfo = 2131165504;
  }

  public static final class layout {
    private layout() {}

    public static int activity_archive = 2131296256;

    public static int activity_chat = 2131296257;

    public static int activity_home = 2131296258;

    public static int activity_live = 2131296259;

    public static int activity_login = 2131296260;

    public static int activity_player = 2131296261;

    public static int activity_series = 2131296262;

    public static int activity_settings = 2131296263;

    public static int activity_speed = 2131296264;

    public static int activity_splash = 2131296265;

    public static int activity_update = 2131296266;

    public static int activity_vod = 2131296267;

    public static int dialog_exit = 2131296269;

    public static int dialog_input = 2131296270;

    public static int dialog_picker = 2131296271;

    public static int dialog_pin = 2131296272;

    public static int item_carousel = 2131296285;

    public static int item_cast = 2131296286;

    public static int item_category = 2131296287;

    public static int item_channel = 2131296288;

    public static int item_epg = 2131296289;

    public static int item_program = 2131296290;

    public static int item_vod = 2131296291;

    public static int item_vod_tile = 2131296292;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131492865;
  }

  public static final class style {
    private style() {}

    public static int ColumnHeader = 2131558400;

    public static int EpgLabel = 2131558401;

    public static int EpgRow = 2131558402;

    public static int EpgRowTime = 2131558403;

    public static int EpgRowTitle = 2131558404;

    public static int EpgTime = 2131558405;

    public static int EpgTitle = 2131558406;

    public static int Panel = 2131558439;

    public static int SpeedTier = 2131558440;

    public static int Theme_Wioska = 2131558446;

    public static int Theme_Wioska_Player = 2131558447;

    public static int Tile = 2131558448;

    public static int TileIcon = 2131558449;

    public static int TileLabel = 2131558450;

    public static int TileSub = 2131558451;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131689472;
  }
}
