package com.OBRENEX.YSD.PDB;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int advanced_pulse_animation = 2130771980;
        public static int breathing_glow = 2130771981;
        public static int button_click_animation = 2130771994;
        public static int data_flow_animation = 2130771995;
        public static int fade_in = 2130772000;
        public static int pulse_animation = 2130772017;
        public static int rotate_animation = 2130772018;
        public static int rotate_continuous = 2130772019;
        public static int scale_bounce_in = 2130772020;
        public static int slide_in_bottom = 2130772021;
        public static int slide_in_top = 2130772022;
        public static int slide_out_top = 2130772023;
        public static int smooth_rotate_animation = 2130772024;
        public static int wave_ripple_animation = 2130772025;

        private anim() {
        }
    }

    public static final class animator {
        public static int button_elevation_animator = 2130837504;

        private animator() {
        }
    }

    public static final class color {
        public static int active_icon_color = 2131034139;
        public static int active_ring_accent = 2131034140;
        public static int active_ring_primary = 2131034141;
        public static int active_ring_secondary = 2131034142;
        public static int bg_gradient_end = 2131034149;
        public static int bg_gradient_middle = 2131034150;
        public static int bg_gradient_start = 2131034151;
        public static int black_alpha70 = 2131034152;
        public static int btn_danger_end = 2131034159;
        public static int btn_danger_start = 2131034160;
        public static int btn_primary_end = 2131034161;
        public static int btn_primary_start = 2131034162;
        public static int btn_secondary_bg = 2131034163;
        public static int card_bg_dark = 2131034168;
        public static int card_border = 2131034169;
        public static int core_glow_active = 2131034174;
        public static int core_glow_inactive = 2131034175;
        public static int data_flow_active = 2131034176;
        public static int data_flow_inactive = 2131034177;
        public static int error_red = 2131034222;
        public static int glass_border = 2131034225;
        public static int glass_effect = 2131034226;
        public static int glow_blue = 2131034227;
        public static int glow_tech_blue = 2131034228;
        public static int inactive_icon_color = 2131034231;
        public static int inactive_ring_color = 2131034232;
        public static int navigation_bg = 2131034884;
        public static int navigation_selected = 2131034885;
        public static int navigation_unselected = 2131034886;
        public static int pulse_effect = 2131034898;
        public static int ripple_effect = 2131034899;
        public static int shield_active_green = 2131034906;
        public static int shield_glow_green = 2131034907;
        public static int shield_gradient_end = 2131034908;
        public static int shield_gradient_start = 2131034909;
        public static int status_danger = 2131034910;
        public static int status_danger_red = 2131034911;
        public static int status_safe = 2131034912;
        public static int status_safe_green = 2131034913;
        public static int status_warning = 2131034914;
        public static int status_warning_orange = 2131034915;
        public static int tech_accent = 2131034922;
        public static int tech_accent_alpha30 = 2131034923;
        public static int tech_accent_glow = 2131034924;
        public static int tech_primary = 2131034925;
        public static int tech_primary_alpha50 = 2131034926;
        public static int tech_primary_dark = 2131034927;
        public static int tech_primary_light = 2131034928;
        public static int tech_secondary = 2131034929;
        public static int text_tech_accent = 2131034930;
        public static int text_tertiary_dark = 2131034931;
        public static int text_white_primary = 2131034932;
        public static int text_white_secondary = 2131034933;
        public static int text_white_tertiary = 2131034934;

        private color() {
        }
    }

    public static final class drawable {
        public static int avatar_1 = 2131165304;
        public static int avatar_10 = 2131165305;
        public static int avatar_2 = 2131165306;
        public static int avatar_3 = 2131165307;
        public static int avatar_4 = 2131165308;
        public static int avatar_5 = 2131165309;
        public static int avatar_6 = 2131165310;
        public static int avatar_7 = 2131165311;
        public static int avatar_8 = 2131165312;
        public static int avatar_9 = 2131165313;
        public static int background_gradient = 2131165316;
        public static int battery_bg = 2131165317;
        public static int bg_top_tip = 2131165318;
        public static int blue_button_bg = 2131165319;
        public static int blue_button_secondary = 2131165320;
        public static int blue_gradient_button = 2131165321;
        public static int bottom_payment_bg = 2131165322;
        public static int button_plain_primary = 2131165331;
        public static int button_rounded_bg = 2131165332;
        public static int button_tech_danger = 2131165333;
        public static int button_tech_primary = 2131165334;
        public static int button_tech_secondary = 2131165335;
        public static int checkbox_circle_checked = 2131165336;
        public static int checkbox_circle_selector = 2131165337;
        public static int checkbox_circle_unchecked = 2131165338;
        public static int circle_avatar_bg = 2131165339;
        public static int dialog_rounded_bg = 2131165345;
        public static int dialog_rounded_bg_gradient = 2131165346;
        public static int edit_text_background = 2131165347;
        public static int gradient_button = 2131165348;
        public static int gradient_button_gold = 2131165349;
        public static int gray_rounded_button = 2131165350;
        public static int ic_alipay = 2131165351;
        public static int ic_alipay_official = 2131165352;
        public static int ic_alipay_simple = 2131165353;
        public static int ic_check_white = 2131165362;
        public static int ic_default_avatar = 2131165365;
        public static int ic_launcher_background = 2131165367;
        public static int ic_launcher_foreground = 2131165368;
        public static int ic_microphone_shield = 2131165372;
        public static int ic_privacy_shield = 2131165377;
        public static int ic_user_profile = 2131165379;
        public static int ic_wechat = 2131165380;
        public static int ic_wechat_bubble = 2131165381;
        public static int ic_wechat_official = 2131165382;
        public static int ic_wechat_simple = 2131165383;
        public static int icon_alipay = 2131165384;
        public static int icon_wechat = 2131165385;
        public static int pay_button_bg = 2131165458;
        public static int payment_option_bg = 2131165459;
        public static int payment_option_selected = 2131165460;
        public static int permission_tag_bg = 2131165461;
        public static int red_circle_bg = 2131165463;
        public static int risk_level_high = 2131165464;
        public static int risk_level_low = 2131165465;
        public static int risk_level_medium = 2131165466;
        public static int rounded_button_primary = 2131165467;
        public static int rounded_button_secondary = 2131165468;
        public static int rounded_corner_warning = 2131165469;
        public static int tab_selected_background = 2131165470;
        public static int text_box_bg = 2131165472;
        public static int text_gradient = 2131165473;
        public static int text_gradient_blue = 2131165474;
        public static int trial_badge_bg = 2131165477;
        public static int vip_badge_bg = 2131165478;
        public static int vip_button_bg = 2131165479;
        public static int vip_card_bg = 2131165480;
        public static int vip_package_bg = 2131165481;
        public static int vip_package_selected = 2131165482;
        public static int warning_card_bg = 2131165483;
        public static int white_button = 2131165484;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_about = 2131230771;
        public static int action_app_info = 2131230772;
        public static int action_revoke_all = 2131230789;
        public static int action_settings = 2131230790;
        public static int action_uninstall = 2131230792;
        public static int agreeCheckBox = 2131230796;
        public static int agreementContent = 2131230797;
        public static int agreementText = 2131230798;
        public static int alipayIcon = 2131230801;
        public static int alipayOption = 2131230802;
        public static int appIcon = 2131230811;
        public static int appName = 2131230812;
        public static int appNameText = 2131230813;
        public static int backButton = 2131230821;
        public static int bindPhoneCard = 2131230827;
        public static int bottomNav = 2131230830;
        public static int bottomPaymentArea = 2131230831;
        public static int btnAddImage = 2131230836;
        public static int btnAgree = 2131230837;
        public static int btnBack = 2131230838;
        public static int btnCancel = 2131230839;
        public static int btnCloseCamera = 2131230840;
        public static int btnDelete = 2131230841;
        public static int btnDisagree = 2131230842;
        public static int btnIcpRecord = 2131230843;
        public static int btnNegative = 2131230844;
        public static int btnOpenVip = 2131230845;
        public static int btnPay = 2131230846;
        public static int btnPositive = 2131230847;
        public static int btnPrivacyPolicy = 2131230848;
        public static int btnSave = 2131230849;
        public static int btnStartProtection = 2131230850;
        public static int btnSubmit = 2131230851;
        public static int btnSubmitReview = 2131230852;
        public static int btnSwitchCamera = 2131230853;
        public static int btnUserAgreement = 2131230854;
        public static int btnViewHistory = 2131230855;
        public static int buttonBar = 2131230856;
        public static int cameraPreview = 2131230860;
        public static int cameraPreviewCard = 2131230861;
        public static int cameraStatusText = 2131230862;
        public static int cbAgreeVip = 2131230865;
        public static int circleRingImage = 2131230877;
        public static int cleanupDaysCard = 2131230879;
        public static int cleanupDaysText = 2131230880;
        public static int cleanupDaysValue = 2131230881;
        public static int clearDataCard = 2131230882;
        public static int contentLayout = 2131230894;
        public static int deleteAccountCard = 2131230911;
        public static int devicesText = 2131230919;
        public static int dialogMessage = 2131230920;
        public static int dialogTitle = 2131230921;
        public static int durationText = 2131230939;
        public static int emptyStateLayout = 2131230949;
        public static int emptyText = 2131230950;
        public static int emptyView = 2131230951;
        public static int etContent = 2131230956;
        public static int fragment_container = 2131230974;
        public static int globeImage = 2131230980;
        public static int historyRecyclerView = 2131230990;
        public static int icon = 2131230995;
        public static int iconAboutUs = 2131230996;
        public static int iconCustomerService = 2131230997;
        public static int iconFeedback = 2131230998;
        public static int iconPrivacyPolicy = 2131230999;
        public static int iconSettings = 2131231000;
        public static int imageView = 2131231007;
        public static int infoButton = 2131231012;
        public static int inputPassword = 2131231013;
        public static int inputPhone = 2131231014;
        public static int instructionTextContainer = 2131231015;
        public static int ivImage = 2131231021;
        public static int lastActiveText = 2131231025;
        public static int lastUsedText = 2131231026;
        public static int loadingProgress = 2131231036;
        public static int loginButton = 2131231038;
        public static int loginCard = 2131231039;
        public static int loginPasswordInput = 2131231040;
        public static int loginPhoneInput = 2131231041;
        public static int loginProgress = 2131231042;
        public static int logoutCard = 2131231043;
        public static int main = 2131231046;
        public static int menuAboutUs = 2131231072;
        public static int menuCustomerService = 2131231073;
        public static int menuFeedback = 2131231074;
        public static int menuList = 2131231075;
        public static int menuPrivacyPolicy = 2131231076;
        public static int menuSettings = 2131231077;
        public static int microphoneButton = 2131231079;
        public static int nav_eavesdrop_protection = 2131231113;
        public static int nav_privacy_protection = 2131231114;
        public static int nav_profile = 2131231115;
        public static int packageContainer = 2131231154;
        public static int packageLifetime = 2131231155;
        public static int packageMonthly = 2131231156;
        public static int packageNameText = 2131231157;
        public static int packageQuarterly = 2131231158;
        public static int packageYearly = 2131231159;
        public static int permissionChips = 2131231171;
        public static int permissionIcon = 2131231172;
        public static int permissionInfoLayout = 2131231173;
        public static int permissionName = 2131231174;
        public static int permissionStatus = 2131231175;
        public static int permissionTypeText = 2131231176;
        public static int priceLifetime = 2131231185;
        public static int priceMonthly = 2131231186;
        public static int priceQuarterly = 2131231187;
        public static int priceYearly = 2131231188;
        public static int privacyPolicyCard = 2131231189;
        public static int privilegeTitle = 2131231190;
        public static int progressBar = 2131231191;
        public static int recordLimitCard = 2131231196;
        public static int recordLimitText = 2131231197;
        public static int recordLimitValue = 2131231198;
        public static int registerButton = 2131231201;
        public static int registerCard = 2131231202;
        public static int registerConfirmPasswordInput = 2131231203;
        public static int registerPasswordInput = 2131231204;
        public static int registerPhoneInput = 2131231205;
        public static int registerProgress = 2131231206;
        public static int reviewContent = 2131231209;
        public static int reviewText = 2131231210;
        public static int reviewsContainer = 2131231211;
        public static int reviewsRecyclerView = 2131231212;
        public static int revokeButton = 2131231213;
        public static int revokePermissionButton = 2131231214;
        public static int riskLevel = 2131231219;
        public static int riskRecordsRecyclerView = 2131231220;
        public static int rvImages = 2131231224;
        public static int securityText = 2131231245;
        public static int soundWaveImage = 2131231265;
        public static int star1 = 2131231280;
        public static int star2 = 2131231281;
        public static int star3 = 2131231282;
        public static int star4 = 2131231283;
        public static int star5 = 2131231284;
        public static int statusContainer = 2131231291;
        public static int statusIcon = 2131231292;
        public static int subtitleText = 2131231297;
        public static int tabLogin = 2131231300;
        public static int tabRegister = 2131231302;
        public static int tab_qieting = 2131231303;
        public static int tab_tongxin = 2131231304;
        public static int tab_toukui = 2131231305;
        public static int tab_tupian = 2131231306;
        public static int tab_wode = 2131231307;
        public static int time = 2131231337;
        public static int timelineIndicator = 2131231338;
        public static int timestampText = 2131231339;
        public static int tipMessage = 2131231340;
        public static int tipTitle = 2131231341;
        public static int titleBar = 2131231343;
        public static int titleText = 2131231345;
        public static int todayRecordsText = 2131231347;
        public static int topBar = 2131231350;
        public static int totalRecordsText = 2131231352;
        public static int trialBadge = 2131231361;
        public static int trialBadgeText = 2131231362;
        public static int tvImageCount = 2131231364;
        public static int tvTitle = 2131231365;
        public static int tvVipAgreement = 2131231366;
        public static int usageLabel = 2131231371;
        public static int usageTime = 2131231372;
        public static int userAgreementCard = 2131231374;
        public static int userAvatar = 2131231375;
        public static int userName = 2131231376;
        public static int userReviewsCard = 2131231377;
        public static int vipAgreementRow = 2131231385;
        public static int vipCard = 2131231386;
        public static int vipExpiry = 2131231387;
        public static int vipHeader = 2131231388;
        public static int vipStatusTag = 2131231389;
        public static int vipSubtitle = 2131231390;
        public static int vipTitleText = 2131231391;
        public static int warningImage = 2131231394;
        public static int wechatIcon = 2131231395;
        public static int wechatLoginButton = 2131231396;
        public static int wechatOption = 2131231397;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_agreement = 2131427356;
        public static int activity_app_history = 2131427357;
        public static int activity_feedback = 2131427358;
        public static int activity_feedback_form = 2131427359;
        public static int activity_login = 2131427360;
        public static int activity_main_navigation = 2131427361;
        public static int activity_reviews = 2131427362;
        public static int activity_risk_records = 2131427363;
        public static int activity_settings = 2131427364;
        public static int activity_welcome = 2131427365;
        public static int dialog_about_us = 2131427382;
        public static int dialog_agreement = 2131427383;
        public static int dialog_bind_phone = 2131427384;
        public static int dialog_confirm = 2131427385;
        public static int dialog_submit_review = 2131427386;
        public static int fragment_huiyuan = 2131427388;
        public static int fragment_qieting = 2131427389;
        public static int fragment_tongxin = 2131427390;
        public static int fragment_toukui = 2131427391;
        public static int fragment_tupian = 2131427392;
        public static int fragment_wode = 2131427393;
        public static int item_app_history = 2131427397;
        public static int item_app_usage = 2131427398;
        public static int item_permission_management = 2131427399;
        public static int item_risk_record = 2131427400;
        public static int item_timeline_header = 2131427401;
        public static int item_timeline_record = 2131427402;
        public static int item_upload_image = 2131427403;
        public static int item_user_review = 2131427404;
        public static int view_top_tip = 2131427482;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_navigation_menu = 2131558400;
        public static int main_menu = 2131558401;
        public static int menu_app_management = 2131558402;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int baohu = 2131623936;
        public static int bg = 2131623937;
        public static int bg_tongxin = 2131623938;
        public static int bg_zhaopian = 2131623939;
        public static int di_0 = 2131623940;
        public static int di_1 = 2131623941;
        public static int di_2 = 2131623942;
        public static int di_3 = 2131623943;
        public static int di_4 = 2131623944;
        public static int gallery = 2131623945;
        public static int hongcha = 2131623946;
        public static int hudun_jinse = 2131623947;
        public static int hy_bg_shadow = 2131623948;
        public static int hy_duigou_lan = 2131623949;
        public static int hy_duigou_lv = 2131623950;
        public static int hy_jiantou = 2131623951;
        public static int hy_jilu = 2131623952;
        public static int hy_qieting = 2131623953;
        public static int hy_qiye = 2131623954;
        public static int hy_tongxin = 2131623955;
        public static int hy_toukui = 2131623956;
        public static int hy_wujiaoxing = 2131623957;
        public static int hy_yingxiang = 2131623958;
        public static int hy_zuanshi = 2131623959;
        public static int ic_jiantou = 2131623960;
        public static int ic_kefu = 2131623961;
        public static int ic_launcher = 2131623962;
        public static int ic_launcher_round = 2131623963;
        public static int ic_maike_baise = 2131623964;
        public static int ic_maike_lanse = 2131623965;
        public static int ic_shezhi = 2131623966;
        public static int ic_tongxin_baise = 2131623967;
        public static int ic_tongxin_lanse = 2131623968;
        public static int ic_toukui_baise = 2131623969;
        public static int ic_toukui_lanse = 2131623970;
        public static int ic_wenti = 2131623971;
        public static int ic_wode_baise = 2131623972;
        public static int ic_wode_lanse = 2131623973;
        public static int ic_women = 2131623974;
        public static int ic_xiangce_baise = 2131623975;
        public static int ic_xiangce_lanse = 2131623976;
        public static int ic_yinsi = 2131623977;
        public static int jg_ok = 2131623978;
        public static int jg_qt = 2131623979;
        public static int leida = 2131623980;
        public static int maikefeng = 2131623981;
        public static int person_center = 2131623982;
        public static int qrcode_feedback = 2131623983;
        public static int qt_diqiu = 2131623984;
        public static int shengwen = 2131623985;
        public static int vip_shadow = 2131623986;
        public static int warning_tongxin = 2131623987;
        public static int warning_zhaopian = 2131623988;
        public static int wc_key = 2131623989;
        public static int welcome_key = 2131623990;
        public static int yuanhuan = 2131623991;

        private mipmap() {
        }
    }

    public static final class string {
        public static int about = 2131755035;
        public static int accessibility_service_description = 2131755036;
        public static int app_name = 2131755038;
        public static int camera = 2131755053;
        public static int location = 2131755068;
        public static int microphone = 2131755107;
        public static int monitor_status = 2131755108;
        public static int refresh = 2131755178;
        public static int settings = 2131755183;
        public static int start_monitoring = 2131755186;
        public static int stop_monitoring = 2131755188;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Guarder = 2131820633;
        public static int Button = 2131820833;
        public static int Button_Primary = 2131820834;
        public static int Button_Secondary = 2131820835;
        public static int Button_Tech = 2131820836;
        public static int Button_Tech_Danger = 2131820837;
        public static int Button_Tech_Primary = 2131820838;
        public static int Button_Tech_Secondary = 2131820839;
        public static int Card_Tech = 2131820840;
        public static int Text = 2131820988;
        public static int Text_Body = 2131820989;
        public static int Text_Caption = 2131820990;
        public static int Text_Subtitle = 2131820991;
        public static int Text_Title = 2131820992;
        public static int Text_Title_Large = 2131820993;
        public static int Text_Title_Medium = 2131820994;
        public static int Theme_Guarder = 2131821143;
        public static int Theme_PrivacyGuarder = 2131821218;
        public static int TopTipAnimation = 2131821333;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 2131951616;
        public static int backup_rules = 2131951617;
        public static int data_extraction_rules = 2131951618;
        public static int network_security_config = 2131951619;

        private xml() {
        }
    }
}
