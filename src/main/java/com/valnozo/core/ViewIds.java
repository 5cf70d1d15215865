/*
 * Gives fixed names to integer values and does nothing else: the class has no methods, and nothing
 * in it reads any of its own fields. Most fields get their value from an inline constant
 * initializer. A block of blank finals declared near the top is filled in by the static
 * initializer at the end of the class. Both groups draw from one run of values whose high 16 bits
 * are 0x7f08, and the two groups' values interleave. Callers only read the fields, so no call
 * order is needed; the JVM runs the static block before the first read of a blank-final field.
 */
package com.valnozo.core;

/**
 * Being final, the class cannot be subclassed, so every name resolves to the field declared here.
 * Nothing in the class depends on its own state, and its fields never change once the static
 * initializer has finished.
 */
public final class ViewIds {
    /**
     * An int initialized with a literal like this is a compile-time constant, so code compiled
     * against it copies the number into its own class file. After changing the value, every user
     * must be recompiled, or it keeps the old number. As a worked value, 0x7f080005 is 127·2^24 +
     * 8·2^16 + 5 = 2130706432 + 524288 + 5 = 2131230725. Since the top byte 0x7f is below 0x80,
     * the value stays a positive int.
     */
    public static final int LinearLayout01 = 0x7f080005;
    public static final int LinearLayout02 = 0x7f080006;
    /**
     * Identifiers are case-sensitive, so ScrollView (0x7f08000a) and scrollView further down
     * (0x7f08019f) are separate fields with separate values. ScrollView01 (0x7f08000b) and
     * scrollView1 (0x7f0801a0) are likewise distinct. Getting the case wrong still compiles and
     * silently yields the other number.
     */
    public static final int ScrollView = 0x7f08000a;
    public static final int ScrollView01 = 0x7f08000b;
    /**
     * Upper-case names here hold low values: TOP_END is 0x7f08000c and TextView02 is 0x7f08000e,
     * below the first lower-case name, accessIcon (0x7f08000f). In the examples traced, value
     * order follows the names' character order, with upper-case letters first, rather than the
     * order of declaration.
     */
    public static final int TOP_END = 0x7f08000c;
    public static final int TOP_START = 0x7f08000d;
    /**
     * TextView02 (0x7f08000e) is a different field from textView (0x7f0801ff) and textView2
     * (0x7f080203). They differ only in case and digits, so a typo picks a different number
     * without any compile error.
     */
    public static final int TextView02 = 0x7f08000e;
    /**
     * From here on the fields are declared without an initializer. They are blank finals, and each
     * must be assigned exactly once in the static block below. Their value is therefore not a
     * compile-time constant: it cannot be a switch case label or an annotation element, and
     * callers read it at run time. Reading one of these fields triggers class initialization.
     * accessIcon gets 0x7f08000f, which falls just after TextView02 and before
     * accessibility_action_clickable_span at 0x7f080010.
     */
    public static final int accessIcon;
    public static final int add;
    public static final int addAccuracy;
    public static final int addBearing;
    public static final int addSpeed;
    public static final int addSpeedGpx;
    /**
     * add_profile (0x7f08004f) and the camel-case names around it such as addSpeedGpx (0x7f08004e)
     * mix naming styles. Neighbouring values are still consecutive (addAccuracy 0x7f08004b through
     * add_profile 0x7f08004f).
     */
    public static final int add_profile;
    public static final int address;
    public static final int alarm;
    public static final int appName;
    public static final int appPackage;
    public static final int arrow;
    public static final int back;
    public static final int btnAdd;
    public static final int btnAll;
    public static final int btnClear;
    /**
     * btnDel (0x7f08006c) and btnDelete (0x7f08006d) are two fields with two adjacent values. One
     * is not an alias of the other.
     */
    public static final int btnDel;
    public static final int btnDelete;
    public static final int btnExport;
    public static final int btnHelp;
    public static final int btnReset;
    public static final int btnShare;
    /**
     * checkBox here (assigned 0x7f080080) and checkbox further down (0x7f080083) differ only in
     * case. They are separate identifiers with different values, so code must use the exact
     * spelling it means.
     */
    public static final int checkBox;
    public static final int checkBox1;
    public static final int checkBoxAddHeader;
    public static final int cloud_op;
    public static final int cloud_state;
    public static final int contact;
    public static final int container;
    public static final int content_frame;
    public static final int date;
    public static final int datetime;
    public static final int delete;
    public static final int delete_layout;
    public static final int deviceName;
    public static final int deviceType;
    public static final int dim;
    public static final int distUnit;
    public static final int distance;
    public static final int drawer_layout;
    public static final int duration;
    public static final int edge;
    public static final int edge_value;
    public static final int edit;
    public static final int edit_icon;
    public static final int elevation;
    public static final int exit;
    public static final int export;
    public static final int export2mail;
    public static final int export_meters;
    public static final int fab;
    public static final int ff;
    /**
     * fileName (0x7f0800d6) and filename (0x7f0800d8) are distinct fields despite the same
     * letters. filePath sits between them at 0x7f0800d7, so the pair is not even adjacent in
     * value.
     */
    public static final int fileName;
    public static final int filePath;
    public static final int filename;
    public static final int filesList;
    public static final int folder_name;
    public static final int fragment;
    public static final int fragment_container;
    public static final int help;
    public static final int hud;
    public static final int hue;
    public static final int icon;
    public static final int image;
    public static final int imageDay;
    public static final int imageNight;
    public static final int imageView1;
    public static final int imageViewIcon;
    public static final int import_meters;
    public static final int label;
    public static final int left_drawer;
    /**
     * line1 and line2 take 0x7f080110 and 0x7f080111 in the static block. line3, declared later
     * with an inline initializer, takes 0x7f080112. The sequence therefore continues across the
     * two groups, and the three are not declared together.
     */
    public static final int line1;
    public static final int line2;
    public static final int list;
    public static final int map_container;
    public static final int max_value;
    public static final int meters;
    public static final int min_value;
    public static final int name;
    public static final int navi;
    public static final int note;
    public static final int orient;
    public static final int over;
    public static final int pager;
    public static final int param;
    public static final int parkAge;
    public static final int parkAllowed;
    public static final int parkDist;
    public static final int parkName;
    public static final int play;
    public static final int pm;
    public static final int purchase;
    public static final int radioButton1;
    public static final int radioHSV;
    public static final int radioRGB;
    public static final int remove_icon;
    public static final int reset;
    public static final int reset2DefaultColor;
    public static final int reset_icon;
    public static final int reset_meters;
    public static final int revert_icon;
    public static final int rewind;
    public static final int sat_view;
    public static final int saturation;
    public static final int seekBarParam;
    public static final int settings;
    public static final int shots;
    public static final int showOnMap;
    public static final int size;
    public static final int subjectText;
    public static final int swipe_layout;
    /**
     * text1 and text2 are assigned 0x7f0801ed and 0x7f0801ee. The inline constant text is
     * 0x7f0801ec and textAlpha is 0x7f0801ef, which shows how blank-final and inline values sit
     * side by side in one run.
     */
    public static final int text1;
    public static final int text2;
    public static final int textDistUnits;
    public static final int textFileSize;
    public static final int textHue;
    public static final int textHueTitle;
    public static final int textIcon;
    public static final int textPreview;
    public static final int textSat;
    public static final int textSatTitle;
    public static final int textVal;
    public static final int textValTitle;
    public static final int textView;
    public static final int textView3;
    public static final int textView4;
    public static final int textViewName;
    public static final int time;
    public static final int timeFrom;
    public static final int timeSec;
    public static final int timeTo;
    public static final int title;
    public static final int toEmail;
    public static final int toSD;
    public static final int to_end;
    public static final int to_start;
    public static final int toolbar;
    public static final int trackDate;
    public static final int trackDist;
    public static final int trackTime;
    public static final int track_player;
    public static final int tracks;
    public static final int tracks_num;
    public static final int tripName;
    public static final int tripValue;
    public static final int unit;
    public static final int units;
    public static final int val;
    public static final int value;
    public static final int voice;
    public static final int webview;
    /**
     * These fields hold consecutive values in string order of their suffix, not numeric order.
     * Suffix 0 is 0x7f080011, 1 is 0x7f080012, and 10 through 19 follow at 0x7f080013–0x7f08001c.
     * Suffix 2 only comes at 0x7f08001d. Mapping a number n to a field by adding n to the value of
     * suffix 0 therefore gives the wrong field for n ≥ 2; for example, 0x7f080011 + 2 = 0x7f080013
     * is suffix 10.
     */
    public static final int accessibility_custom_action_0 = 0x7f080011;
    public static final int accessibility_custom_action_1 = 0x7f080012;
    public static final int accessibility_custom_action_10 = 0x7f080013;
    public static final int accessibility_custom_action_11 = 0x7f080014;
    public static final int accessibility_custom_action_12 = 0x7f080015;
    public static final int accessibility_custom_action_13 = 0x7f080016;
    public static final int accessibility_custom_action_14 = 0x7f080017;
    public static final int accessibility_custom_action_15 = 0x7f080018;
    public static final int accessibility_custom_action_16 = 0x7f080019;
    public static final int accessibility_custom_action_17 = 0x7f08001a;
    public static final int accessibility_custom_action_18 = 0x7f08001b;
    public static final int accessibility_custom_action_19 = 0x7f08001c;
    public static final int accessibility_custom_action_2 = 0x7f08001d;
    public static final int accessibility_custom_action_20 = 0x7f08001e;
    public static final int accessibility_custom_action_21 = 0x7f08001f;
    public static final int accessibility_custom_action_22 = 0x7f080020;
    public static final int accessibility_custom_action_23 = 0x7f080021;
    public static final int accessibility_custom_action_24 = 0x7f080022;
    public static final int accessibility_custom_action_25 = 0x7f080023;
    public static final int accessibility_custom_action_26 = 0x7f080024;
    public static final int accessibility_custom_action_27 = 0x7f080025;
    public static final int accessibility_custom_action_28 = 0x7f080026;
    public static final int accessibility_custom_action_29 = 0x7f080027;
    public static final int accessibility_custom_action_3 = 0x7f080028;
    public static final int accessibility_custom_action_30 = 0x7f080029;
    public static final int accessibility_custom_action_31 = 0x7f08002a;
    /**
     * Suffix 4 is 0x7f08002b because it follows 31 (0x7f08002a) in string order. Suffix 9 ends the
     * run at 0x7f080030.
     */
    public static final int accessibility_custom_action_4 = 0x7f08002b;
    public static final int accessibility_custom_action_5 = 0x7f08002c;
    public static final int accessibility_custom_action_6 = 0x7f08002d;
    public static final int accessibility_custom_action_7 = 0x7f08002e;
    public static final int accessibility_custom_action_8 = 0x7f08002f;
    public static final int accessibility_custom_action_9 = 0x7f080030;
    /**
     * This constant is declared after the whole custom-action run but holds 0x7f080010, one below
     * custom_action_0 (0x7f080011). Its name sorts before "accessibility_custom_action", which in
     * the examples traced is what places values.
     */
    public static final int accessibility_action_clickable_span = 0x7f080010;


    /**
     * The values continue at 0x7f080031, one past the last custom action (suffix 9, 0x7f080030).
     * From here each inline constant stands alone with a blank line after it. The spacing has no
     * effect on compilation.
     */
    public static final int actSpeedometer = 0x7f080031;

    public static final int actSpeedometer2 = 0x7f080032;

    public static final int actSpeedometer3 = 0x7f080033;

    public static final int actSpeedometer4 = 0x7f080034;

    public static final int action0 = 0x7f080035;

    public static final int action_bar = 0x7f080036;

    public static final int action_bar_activity_content = 0x7f080037;

    public static final int action_bar_container = 0x7f080038;

    public static final int action_bar_root = 0x7f080039;

    public static final int action_bar_spinner = 0x7f08003a;

    public static final int action_bar_subtitle = 0x7f08003b;

    public static final int action_bar_title = 0x7f08003c;

    public static final int action_container = 0x7f08003d;

    public static final int action_context_bar = 0x7f08003e;

    public static final int action_divider = 0x7f08003f;

    public static final int action_image = 0x7f080040;

    public static final int action_menu_divider = 0x7f080041;

    public static final int action_menu_presenter = 0x7f080042;

    public static final int action_mode_bar = 0x7f080043;

    public static final int action_mode_bar_stub = 0x7f080044;

    public static final int action_mode_close_button = 0x7f080045;

    public static final int action_settings = 0x7f080046;

    public static final int action_text = 0x7f080047;

    public static final int actions = 0x7f080048;

    /**
     * Values jump from activity_chooser_view_content (0x7f080049) to adjust_height (0x7f080051).
     * The numbers in between belong to blank finals assigned in the static block, add at
     * 0x7f08004a through address at 0x7f080050. This is why a free value cannot be found by
     * looking only at the inline constants.
     */
    public static final int activity_chooser_view_content = 0x7f080049;

    public static final int adjust_height = 0x7f080051;

    public static final int adjust_width = 0x7f080052;

    public static final int alertTitle = 0x7f080054;

    public static final int alpha = 0x7f080056;

    public static final int async = 0x7f08005b;

    public static final int auto = 0x7f08005c;

    public static final int blocking = 0x7f080060;

    /**
     * The extra space before the name has no effect: the field is still named bottom and holds
     * 0x7f080061.
     */
    public static final int  bottom = 0x7f080061;

    public static final int brightness = 0x7f080062;

    public static final int brightness_head = 0x7f080063;

    public static final int browser_actions_header_text = 0x7f080064;

    public static final int browser_actions_menu_item_icon = 0x7f080065;

    public static final int browser_actions_menu_item_text = 0x7f080066;

    public static final int browser_actions_menu_items = 0x7f080067;

    public static final int browser_actions_menu_view = 0x7f080068;

    /**
     * BOTTOM_END holds 0x7f080001, lower than TOP_END and TOP_START at the head of the class even
     * though it is declared far below them. Declaration position says nothing about a value.
     */
    public static final int BOTTOM_END = 0x7f080001;

    public static final int BOTTOM_START = 0x7f080002;

    public static final int button2 = 0x7f080072;

    public static final int button3 = 0x7f080073;

    public static final int buttonClose = 0x7f080074;

    public static final int buttonPanel = 0x7f080075;

    public static final int buttonReset = 0x7f080076;

    public static final int buttonResetAlpha = 0x7f080077;

    public static final int buttonResetSize = 0x7f080078;

    public static final int cancel = 0x7f080079;

    public static final int cancel_action = 0x7f08007a;

    public static final int cancel_button = 0x7f08007b;

    public static final int center = 0x7f08007c;

    /**
     * This lower-case checkbox (0x7f080083) is distinct from checkBox (assigned 0x7f080080 in the
     * static block). Both compile, and they name different numbers.
     */
    public static final int checkbox = 0x7f080083;

    public static final int checked = 0x7f080084;

    public static final int chip = 0x7f080085;

    public static final int chip1 = 0x7f080086;

    public static final int chip2 = 0x7f080087;

    public static final int chip3 = 0x7f080088;

    public static final int chip_group = 0x7f080089;

    public static final int chronometer = 0x7f08008a;

    public static final int clear_text = 0x7f08008b;

    public static final int color_spinner = 0x7f080091;

    public static final int confirm_button = 0x7f080092;

    public static final int content = 0x7f080095;

    public static final int contentPanel = 0x7f080096;

    public static final int coordinator = 0x7f080098;

    public static final int custom = 0x7f080099;

    public static final int customPanel = 0x7f08009a;

    public static final int cut = 0x7f08009b;

    public static final int dark = 0x7f08009c;

    public static final int date_picker_actions = 0x7f08009e;

    public static final int decor_content_parent = 0x7f0800a0;

    public static final int default_activity_button = 0x7f0800a1;

    public static final int design_bottom_sheet = 0x7f0800a4;

    public static final int design_menu_item_action_area = 0x7f0800a5;

    public static final int design_menu_item_action_area_stub = 0x7f0800a6;

    public static final int design_menu_item_text = 0x7f0800a7;

    public static final int design_navigation_view = 0x7f0800a8;

    public static final int dialog_button = 0x7f0800ab;

    public static final int dialog_layout_root = 0x7f0800ac;

    public static final int divider2 = 0x7f0800b3;

    public static final int dropdown_menu = 0x7f0800b5;

    public static final int edit_query = 0x7f0800bb;

    public static final int end = 0x7f0800bd;

    public static final int end_padder = 0x7f0800be;

    public static final int expand_activities_button = 0x7f0800c3;

    public static final int expanded_menu = 0x7f0800c4;

    /**
     * export_meter (0x7f0800c7) and export_meters (0x7f0800c8, assigned in the static block)
     * differ only by a trailing s. They are adjacent in value but are separate fields.
     */
    public static final int export_meter = 0x7f0800c7;

    public static final int fade = 0x7f0800ca;

    public static final int fdButtonCancel = 0x7f0800cb;

    public static final int fdButtonCreate = 0x7f0800cc;

    public static final int fdButtonNew = 0x7f0800cd;

    public static final int fdButtonSelect = 0x7f0800ce;

    public static final int fdEditTextFile = 0x7f0800cf;

    public static final int fdLinearLayoutCreate = 0x7f0800d0;

    public static final int fdLinearLayoutList = 0x7f0800d1;

    public static final int fdLinearLayoutSelect = 0x7f0800d2;

    public static final int fdrowimage = 0x7f0800d3;

    public static final int fdrowtext = 0x7f0800d4;

    public static final int fill = 0x7f0800da;

    public static final int filled = 0x7f0800dd;

    public static final int firstLine = 0x7f0800de;

    public static final int fixed = 0x7f0800e0;

    public static final int floating = 0x7f0800e1;

    public static final int footer = 0x7f0800e3;

    public static final int forever = 0x7f0800e4;

    public static final int ghost_view = 0x7f0800e7;

    public static final int ghost_view_holder = 0x7f0800e8;

    public static final int gone = 0x7f0800e9;

    public static final int group_divider = 0x7f0800ea;

    public static final int guideline = 0x7f0800ec;

    public static final int guideline2 = 0x7f0800ed;

    public static final int header = 0x7f0800ee;

    public static final int help_text = 0x7f0800f0;

    public static final int home = 0x7f0800f2;

    public static final int hybrid = 0x7f0800f6;

    public static final int icon_group = 0x7f0800f8;

    public static final int icon_only = 0x7f0800f9;

    public static final int imageButton1 = 0x7f0800fc;

    public static final int imageView = 0x7f0800ff;

    /**
     * import_meter (0x7f080102) sits just before import_meters (0x7f080103 in the static block).
     * They differ only by a trailing s, so a missing or extra letter gives the neighbouring
     * number.
     */
    public static final int import_meter = 0x7f080102;

    public static final int info = 0x7f080104;

    public static final int info_container = 0x7f080105;

    public static final int invisible = 0x7f080106;

    public static final int italic = 0x7f080107;

    public static final int item_touch_helper_previous_elevation = 0x7f080108;

    public static final int labeled = 0x7f08010a;

    public static final int largeLabel = 0x7f08010b;

    public static final int left = 0x7f08010c;

    public static final int leftSpacer = 0x7f08010d;

    public static final int light = 0x7f08010f;

    public static final int line3 = 0x7f080112;

    /**
     * These layout names take values in string order of their suffix. linearLayout10, 11 and 12
     * (0x7f080115–0x7f080117) come before linearLayout2 (0x7f080118), and linearLayout21, 211 and
     * 22 follow at 0x7f080119–0x7f08011b. The suffix cannot be used to compute a value. These
     * fields are also distinct from LinearLayout01 and LinearLayout02 at the top, which differ in
     * case.
     */
    public static final int linearLayout0 = 0x7f080113;

    public static final int linearLayout1 = 0x7f080114;

    public static final int linearLayout10 = 0x7f080115;

    public static final int linearLayout11 = 0x7f080116;

    public static final int linearLayout12 = 0x7f080117;

    public static final int linearLayout2 = 0x7f080118;

    public static final int linearLayout21 = 0x7f080119;

    public static final int linearLayout211 = 0x7f08011a;

    public static final int linearLayout22 = 0x7f08011b;

    public static final int linearLayout221 = 0x7f08011c;

    public static final int linearLayout222 = 0x7f08011d;

    public static final int linearLayout223 = 0x7f08011e;

    public static final int linearLayout3 = 0x7f08011f;

    public static final int linearLayout4 = 0x7f080120;

    public static final int linearLayout5 = 0x7f080121;

    public static final int linearLayout6 = 0x7f080122;

    public static final int linearLayout61 = 0x7f080123;

    public static final int linearLayout7 = 0x7f080124;

    public static final int linearLayout8 = 0x7f080125;

    public static final int linearLayout9 = 0x7f080126;

    public static final int listFrame = 0x7f080128;

    public static final int listMode = 0x7f080129;

    public static final int listView1 = 0x7f08012a;

    public static final int list_item = 0x7f08012b;

    public static final int map = 0x7f08012c;

    public static final int map_fragment = 0x7f08012e;

    public static final int masked = 0x7f08012f;

    public static final int media_actions = 0x7f080131;

    public static final int message = 0x7f080132;

    public static final int mini = 0x7f080136;

    public static final int month_grid = 0x7f080137;

    public static final int month_navigation_bar = 0x7f080138;

    public static final int month_navigation_fragment_toggle = 0x7f080139;

    public static final int month_navigation_next = 0x7f08013a;

    public static final int month_navigation_previous = 0x7f08013b;

    public static final int month_title = 0x7f08013c;

    public static final int mtrl_calendar_day_selector_frame = 0x7f08013d;

    public static final int mtrl_calendar_days_of_week = 0x7f08013e;

    public static final int mtrl_calendar_frame = 0x7f08013f;

    public static final int mtrl_calendar_main_pane = 0x7f080140;

    public static final int mtrl_calendar_months = 0x7f080141;

    public static final int mtrl_calendar_selection_frame = 0x7f080142;

    public static final int mtrl_calendar_text_input_frame = 0x7f080143;

    public static final int mtrl_calendar_year_selector_frame = 0x7f080144;

    public static final int mtrl_card_checked_layer_id = 0x7f080145;

    public static final int mtrl_child_content_container = 0x7f080146;

    public static final int mtrl_internal_children_alpha_tag = 0x7f080147;

    public static final int mtrl_motion_snapshot_view = 0x7f080148;

    /**
     * The mtrl_ prefixed names hold one consecutive run from mtrl_calendar_day_selector_frame
     * (0x7f08013d) to mtrl_picker_title_text (0x7f080151). multiply follows at 0x7f080152.
     */
    public static final int mtrl_picker_fullscreen = 0x7f080149;

    public static final int mtrl_picker_header = 0x7f08014a;

    public static final int mtrl_picker_header_selection_text = 0x7f08014b;

    public static final int mtrl_picker_header_title_and_selection = 0x7f08014c;

    public static final int mtrl_picker_header_toggle = 0x7f08014d;

    public static final int mtrl_picker_text_input_date = 0x7f08014e;

    public static final int mtrl_picker_text_input_range_end = 0x7f08014f;

    public static final int mtrl_picker_text_input_range_start = 0x7f080150;

    public static final int mtrl_picker_title_text = 0x7f080151;

    public static final int multiply = 0x7f080152;

    public static final int navigation_header_container = 0x7f080155;

    public static final int newapp = 0x7f080157;

    public static final int newshortcut = 0x7f080158;

    public static final int none = 0x7f08015a;

    public static final int normal = 0x7f08015b;

    public static final int notification_background = 0x7f08015d;

    public static final int notification_main_column = 0x7f08015e;

    public static final int notification_main_column_container = 0x7f08015f;

    public static final int number = 0x7f080160;

    public static final int off = 0x7f080161;

    public static final int ok = 0x7f080162;

    public static final int on = 0x7f080163;

    public static final int outline = 0x7f080165;

    public static final int packed = 0x7f080167;

    public static final int parallax = 0x7f080169;

    public static final int param_root = 0x7f08016b;

    public static final int parent = 0x7f08016c;

    public static final int parentPanel = 0x7f08016d;

    public static final int parent_matrix = 0x7f08016e;

    public static final int password_toggle = 0x7f080173;

    public static final int path = 0x7f080174;

    public static final int percent = 0x7f080176;

    public static final int pin = 0x7f080177;

    public static final int progress = 0x7f08017a;

    public static final int progress_circular = 0x7f08017b;

    public static final int progress_horizontal = 0x7f08017c;

    public static final int radio = 0x7f08017e;

    public static final int refresh = 0x7f080182;

    public static final int relativeLayout = 0x7f080183;

    public static final int relativeLayout01 = 0x7f080184;

    public static final int rename = 0x7f080186;

    public static final int right = 0x7f08018d;

    public static final int rightSpacer = 0x7f08018e;

    public static final int right_icon = 0x7f08018f;

    public static final int right_side = 0x7f080190;

    public static final int rounded = 0x7f080191;

    public static final int row_index_key = 0x7f080192;

    public static final int same_level = 0x7f080193;

    public static final int satellite = 0x7f080195;

    public static final int save_non_transition_alpha = 0x7f080197;

    public static final int save_overlay_view = 0x7f080198;

    public static final int save_reset = 0x7f080199;

    public static final int scale = 0x7f08019a;

    public static final int screen = 0x7f08019b;

    public static final int scrollIndicatorDown = 0x7f08019d;

    public static final int scrollIndicatorUp = 0x7f08019e;

    /**
     * scrollView here is a separate field from ScrollView at the top of the class; the two differ
     * only in the first letter's case and have different values.
     */
    public static final int scrollView = 0x7f08019f;

    public static final int scrollView1 = 0x7f0801a0;

    public static final int scrollable = 0x7f0801a1;

    public static final int search_badge = 0x7f0801a2;

    public static final int search_bar = 0x7f0801a3;

    public static final int search_button = 0x7f0801a4;

    public static final int search_close_btn = 0x7f0801a5;

    public static final int search_edit_frame = 0x7f0801a6;

    public static final int search_go_btn = 0x7f0801a7;

    public static final int search_mag_icon = 0x7f0801a8;

    public static final int search_plate = 0x7f0801a9;

    public static final int search_src_text = 0x7f0801aa;

    public static final int search_voice_btn = 0x7f0801ab;

    public static final int secondLine = 0x7f0801ac;

    public static final int seekBarAlpha = 0x7f0801ad;

    public static final int seekBarSize = 0x7f0801af;

    public static final int select_dialog_listview = 0x7f0801b0;

    public static final int selected = 0x7f0801b1;

    public static final int send = 0x7f0801b2;

    public static final int set = 0x7f0801b3;

    public static final int shortcut = 0x7f0801b5;

    public static final int showAltimeter = 0x7f0801b7;

    public static final int showCompass = 0x7f0801b8;

    public static final int showSpeedometer = 0x7f0801bc;

    public static final int showTrip = 0x7f0801be;

    public static final int size_title = 0x7f0801c0;

    public static final int slide = 0x7f0801c2;

    public static final int slider_group = 0x7f0801c3;

    public static final int smallLabel = 0x7f0801c4;

    public static final int snackbar_action = 0x7f0801c5;

    public static final int snackbar_text = 0x7f0801c6;

    public static final int snippet = 0x7f0801c9;

    public static final int spacer = 0x7f0801ca;

    public static final int speed = 0x7f0801cb;

    public static final int spinner1 = 0x7f0801cc;

    public static final int split_action_bar = 0x7f0801cd;

    public static final int spread = 0x7f0801ce;

    public static final int spread_inside = 0x7f0801cf;

    public static final int src_atop = 0x7f0801d0;

    public static final int src_in = 0x7f0801d1;

    public static final int src_over = 0x7f0801d2;

    public static final int standard = 0x7f0801d3;

    public static final int start = 0x7f0801d4;

    public static final int stat = 0x7f0801d5;

    public static final int stat2 = 0x7f0801d6;

    public static final int status_bar_latest_event_content = 0x7f0801d7;

    public static final int stretch = 0x7f0801d8;

    public static final int subject = 0x7f0801d9;

    public static final int submenuarrow = 0x7f0801db;

    public static final int submit_area = 0x7f0801dc;

    public static final int tabMode = 0x7f0801de;

    public static final int tag_accessibility_actions = 0x7f0801df;

    public static final int tag_accessibility_clickable_spans = 0x7f0801e0;

    /**
     * tag_transition_group is declared here but holds 0x7f0801e4, above the three tag fields after
     * it (0x7f0801e1, 0x7f0801e2 and 0x7f0801e3). Reordering declarations never changes values;
     * only the literal does.
     */
    public static final int tag_transition_group = 0x7f0801e4;

    public static final int tag_accessibility_heading = 0x7f0801e1;

    public static final int tag_accessibility_pane_title = 0x7f0801e2;

    public static final int tag_screen_reader_focusable = 0x7f0801e3;

    public static final int tag_unhandled_key_event_manager = 0x7f0801e5;

    public static final int tag_unhandled_key_listeners = 0x7f0801e6;

    public static final int terrain = 0x7f0801e7;

    public static final int test_checkbox_android_button_tint = 0x7f0801e8;

    public static final int test_checkbox_app_button_tint = 0x7f0801e9;

    public static final int test_radiobutton_android_button_tint = 0x7f0801ea;

    public static final int test_radiobutton_app_button_tint = 0x7f0801eb;

    public static final int text = 0x7f0801ec;

    public static final int textAlpha = 0x7f0801ef;

    public static final int textSize = 0x7f0801f9;

    public static final int textSpacerNoButtons = 0x7f0801fa;

    public static final int textSpacerNoTitle = 0x7f0801fb;

    public static final int textView11 = 0x7f080200;

    public static final int textView13 = 0x7f080201;

    public static final int textView14 = 0x7f080202;

    /**
     * textView2 (0x7f080203) comes after textView14 (0x7f080202) and before textView3 (0x7f080204,
     * static block). This follows the same string order as the other numbered names, not numeric
     * order.
     */
    public static final int textView2 = 0x7f080203;

    public static final int textView5 = 0x7f080206;

    public static final int textView7 = 0x7f080207;

    public static final int textView9 = 0x7f080208;

    public static final int textViewFilename = 0x7f080209;

    public static final int text_input_end_icon = 0x7f08020b;

    public static final int text_input_start_icon = 0x7f08020c;

    public static final int textinput_counter = 0x7f08020d;

    public static final int textinput_error = 0x7f08020e;

    public static final int textinput_helper_text = 0x7f08020f;

    public static final int textinput_placeholder = 0x7f080210;

    public static final int textinput_prefix_text = 0x7f080211;

    public static final int textinput_suffix_text = 0x7f080212;

    public static final int titleDistance = 0x7f080218;

    public static final int titleDivider = 0x7f080219;

    public static final int titleDividerNoCustom = 0x7f08021a;

    public static final int titleFrom = 0x7f08021b;

    public static final int titleTime = 0x7f08021c;

    public static final int titleTo = 0x7f08021d;

    public static final int title_template = 0x7f08021e;

    public static final int toast_layout_root = 0x7f080223;

    public static final int top = 0x7f080225;

    public static final int topPanel = 0x7f080226;

    public static final int touch_outside = 0x7f080227;

    public static final int tracking = 0x7f08022c;

    public static final int tracks_title = 0x7f08022f;

    public static final int transition_current_scene = 0x7f080230;

    public static final int transition_layout_save = 0x7f080231;

    public static final int transition_position = 0x7f080232;

    public static final int transition_scene_layoutid_cache = 0x7f080233;

    public static final int transition_transform = 0x7f080234;

    public static final int unchecked = 0x7f080237;

    public static final int uniform = 0x7f080238;

    public static final int unlabeled = 0x7f08023b;

    public static final int up = 0x7f08023c;

    public static final int view_offset_helper = 0x7f080240;

    public static final int visible = 0x7f080241;

    public static final int visible_panel = 0x7f080242;

    public static final int wide = 0x7f080245;

    public static final int withinBounds = 0x7f080247;

    public static final int wrap = 0x7f080248;

    public static final int wrap_content = 0x7f080249;

    /**
     * This is the last inline constant and holds 0x7f08024a, the largest value among those traced
     * here. Every value above, like every one assigned below, keeps the 0x7f08 high half.
     */
    public static final int zero_corner_chip = 0x7f08024a;

    static {
        // The static block runs once, when the class is initialized, and assigns each blank final
        // in order. The compiler requires every blank final declared above to be definitely
        // assigned here exactly once. Dropping a line, or adding a blank final without a matching
        // assignment, fails to compile, and so does assigning one twice. None of these lines reads
        // another field, so their order has no effect on the results.
        accessIcon = 0x7f08000f;
        add = 0x7f08004a;
        addAccuracy = 0x7f08004b;
        addBearing = 0x7f08004c;
        addSpeed = 0x7f08004d;
        addSpeedGpx = 0x7f08004e;
        add_profile = 0x7f08004f;
        address = 0x7f080050;
        alarm = 0x7f080053;
        appName = 0x7f080058;
        appPackage = 0x7f080059;
        arrow = 0x7f08005a;
        back = 0x7f08005d;
        btnAdd = 0x7f080069;
        btnAll = 0x7f08006a;
        btnClear = 0x7f08006b;
        btnDel = 0x7f08006c;
        btnDelete = 0x7f08006d;
        btnExport = 0x7f08006e;
        btnHelp = 0x7f08006f;
        btnReset = 0x7f080070;
        btnShare = 0x7f080071;
        checkBox = 0x7f080080;
        checkBox1 = 0x7f080081;
        checkBoxAddHeader = 0x7f080082;
        cloud_op = 0x7f08008e;
        cloud_state = 0x7f08008f;
        contact = 0x7f080093;
        container = 0x7f080094;
        content_frame = 0x7f080097;
        // date (0x7f08009d) and datetime (0x7f08009f) straddle the inline constant dark
        // (0x7f08009c) and date_picker_actions (0x7f08009e), again showing the single interleaved
        // run.
        date = 0x7f08009d;
        datetime = 0x7f08009f;
        delete = 0x7f0800a2;
        delete_layout = 0x7f0800a3;
        deviceName = 0x7f0800a9;
        deviceType = 0x7f0800aa;
        dim = 0x7f0800ad;
        distUnit = 0x7f0800b1;
        distance = 0x7f0800b2;
        drawer_layout = 0x7f0800b4;
        duration = 0x7f0800b6;
        edge = 0x7f0800b7;
        edge_value = 0x7f0800b8;
        edit = 0x7f0800b9;
        edit_icon = 0x7f0800ba;
        elevation = 0x7f0800bc;
        exit = 0x7f0800c1;
        export = 0x7f0800c5;
        export2mail = 0x7f0800c6;
        export_meters = 0x7f0800c8;
        fab = 0x7f0800c9;
        ff = 0x7f0800d5;
        fileName = 0x7f0800d6;
        filePath = 0x7f0800d7;
        filename = 0x7f0800d8;
        filesList = 0x7f0800d9;
        folder_name = 0x7f0800e2;
        fragment = 0x7f0800e5;
        fragment_container = 0x7f0800e6;
        help = 0x7f0800ef;
        hud = 0x7f0800f4;
        hue = 0x7f0800f5;
        icon = 0x7f0800f7;
        image = 0x7f0800fb;
        imageDay = 0x7f0800fd;
        imageNight = 0x7f0800fe;
        imageView1 = 0x7f080100;
        imageViewIcon = 0x7f080101;
        import_meters = 0x7f080103;
        label = 0x7f080109;
        left_drawer = 0x7f08010e;
        line1 = 0x7f080110;
        line2 = 0x7f080111;
        list = 0x7f080127;
        map_container = 0x7f08012d;
        max_value = 0x7f080130;
        meters = 0x7f080133;
        min_value = 0x7f080135;
        name = 0x7f080153;
        navi = 0x7f080154;
        note = 0x7f08015c;
        orient = 0x7f080164;
        over = 0x7f080166;
        pager = 0x7f080168;
        param = 0x7f08016a;
        parkAge = 0x7f08016f;
        parkAllowed = 0x7f080170;
        parkDist = 0x7f080171;
        parkName = 0x7f080172;
        play = 0x7f080178;
        pm = 0x7f080179;
        purchase = 0x7f08017d;
        radioButton1 = 0x7f08017f;
        radioHSV = 0x7f080180;
        radioRGB = 0x7f080181;
        remove_icon = 0x7f080185;
        reset = 0x7f080187;
        reset2DefaultColor = 0x7f080188;
        reset_icon = 0x7f080189;
        reset_meters = 0x7f08018a;
        revert_icon = 0x7f08018b;
        rewind = 0x7f08018c;
        sat_view = 0x7f080194;
        saturation = 0x7f080196;
        seekBarParam = 0x7f0801ae;
        settings = 0x7f0801b4;
        shots = 0x7f0801b6;
        showOnMap = 0x7f0801bb;
        // size takes 0x7f0801bf and is followed by the inline size_title at 0x7f0801c0. showOnMap
        // at 0x7f0801bb sits between the inline showCompass (0x7f0801b8) and showSpeedometer
        // (0x7f0801bc).
        size = 0x7f0801bf;
        subjectText = 0x7f0801da;
        swipe_layout = 0x7f0801dd;
        text1 = 0x7f0801ed;
        text2 = 0x7f0801ee;
        textDistUnits = 0x7f0801f0;
        textFileSize = 0x7f0801f2;
        textHue = 0x7f0801f3;
        textHueTitle = 0x7f0801f4;
        textIcon = 0x7f0801f5;
        textPreview = 0x7f0801f6;
        textSat = 0x7f0801f7;
        textSatTitle = 0x7f0801f8;
        textVal = 0x7f0801fd;
        textValTitle = 0x7f0801fe;
        textView = 0x7f0801ff;
        textView3 = 0x7f080204;
        textView4 = 0x7f080205;
        textViewName = 0x7f08020a;
        time = 0x7f080213;
        timeFrom = 0x7f080214;
        timeSec = 0x7f080215;
        timeTo = 0x7f080216;
        // title (0x7f080217) comes just before the inline titleDistance (0x7f080218). Its value
        // falls between timeTo (0x7f080216) and the title-prefixed inline fields.
        title = 0x7f080217;
        toEmail = 0x7f08021f;
        toSD = 0x7f080220;
        to_end = 0x7f080221;
        to_start = 0x7f080222;
        toolbar = 0x7f080224;
        trackDate = 0x7f080228;
        trackDist = 0x7f080229;
        trackTime = 0x7f08022a;
        track_player = 0x7f08022b;
        tracks = 0x7f08022d;
        tracks_num = 0x7f08022e;
        tripName = 0x7f080235;
        tripValue = 0x7f080236;
        unit = 0x7f080239;
        units = 0x7f08023a;
        val = 0x7f08023e;
        value = 0x7f08023f;
        voice = 0x7f080243;
        // webview takes 0x7f080244, after voice (0x7f080243) and before the inline wide
        // (0x7f080245). This is the final assignment, and once it runs, initialization of the
        // class is complete.
        webview = 0x7f080244;
    }
}
