/*
 * Gathers the app-wide enums and static tables shared by activities, the console and the packet
 * code. Several of them carry mutable static or per-constant state (OperationType.enabled,
 * ControlBinder bindings and snapshots, ConnectMode.current, SelectionMode.available,
 * SelectionInfo fields), so their values are process-wide and reflect whichever caller set them
 * last. Many lookups derive a constant or a byte from ordinal arithmetic
 * (OperationType.fromViewId, the ConfigBit index helpers, Level.getValue, PlacementType.getCode,
 * FileRequest codes), so declaration order is part of the contract: reordering constants changes
 * results and bytes sent in packets.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.wizardprog.mobile.R;

import su.norlarel.wizardprog.WPADeviceConsole;
import su.norlarel.wizardprog.WPATestLogic;
import su.norlarel.wizardprog.WPATestRAM;
import su.norlarel.wp.database.DeviceDatabaseHelper;

/**
 * Holder of the shared enums and tables: operations, options, connection and placement, the
 * packet command codes, the chip categories and the licence level names.
 */
public final class CheckLevels {

    /** Licence level index per status; names of the levels (indices above 3 use the last). */
    public static final int[] levelIndices = {0, 1, 2, 3};
    /**
     * Example: status 2 maps through levelIndices to index 2, "Standard".
     */
    public static final String[] levelNames = {"None", "Basic", "Standard", "Extended", "Full"};

    /** Random block of the adapter test; the packet carries its first ten bytes. */
    public static final byte[] adapterTestPattern = new byte[10];

    /** Pause after a memory write per chip algorithm (other edition only). */
    public static final long[] MOBILE_TIMEOUTS = new long[256];

    /**
     * Private, so the class is only a holder of static members and is never instantiated.
     */
    private CheckLevels() {
    }

    /** What a RetryInfo dialog reports: the level of the refused operation. */
    public interface RetryInfo {
        /**
         * Returns whatever identifies the refused level; OperationType returns its constant name.
         */
        Object getLevel();
    }

    /** ORDINAL operations run from WPAOperation, CONSOLE ones from the chip console panel. */
    public enum Kind {
        CONSOLE,
        ORDINAL
    }

    /**
     * The chip operations. Base reads of the modes declared before BLANK_TEST poll the programmer
     * status; the ordinal is the drawer id and the ".oper" extra.
     */
    public enum OperationType implements RetryInfo {
        /**
         * Constructor arguments are title, subtitle, icon, progress-text id and console step;
         * entries with titleRes 0 are run from a panel only, so they are never visible in the
         * list, always CONSOLE, and labelled by codeRes.
         */
        READ(R.string.menu_op_title_read, R.string.menu_op_sub_read, R.drawable.ic_op_read, R.string.ops_title_read, null),
        WRITE(R.string.menu_op_title_write, R.string.menu_op_sub_write, R.drawable.ic_op_write, R.string.ops_title_write, null),
        VERIFY(R.string.menu_op_title_verify, R.string.menu_op_sub_verify, R.drawable.ic_op_verify, R.string.ops_title_verify, null),
        BLANK_TEST(R.string.menu_op_title_blank_test, R.string.menu_op_sub_blank_test, R.drawable.ic_op_blank_test, R.string.ops_title_blank_test, null),
        ERASE(R.string.menu_op_title_erase, R.string.menu_op_sub_erase, R.drawable.ic_op_erase, R.string.ops_title_erase, null),
        READ_ID(R.string.menu_op_title_read_id, R.string.menu_op_sub_read_id, R.drawable.ic_op_read_id, R.string.ops_title_read_id, ProgrammerOperation.CspStep.CSP_SINGLE_READ_ID),
        READ_AVR_CALIBR(0, 0, 0, R.string.ops_title_read_avr_calibr, ProgrammerOperation.CspStep.CSP_READ_AVR_CALIBR),
        UNLOCK_02(0, 0, 0, R.string.ops_title_unlock_02, ProgrammerOperation.CspStep.CSP_UNLOCK_CNF02),
        READ_LOCK_02(0, 0, 0, R.string.ops_title_read_lock, ProgrammerOperation.CspStep.CSP_READ_LOCK_CNF02),
        WRITE_LOCK_02(0, 0, 0, R.string.ops_title_write_lock, ProgrammerOperation.CspStep.CSP_WRITE_LOCK_CNF02),
        UNLOCK_03(0, 0, 0, R.string.ops_title_unlock_02, ProgrammerOperation.CspStep.CSP_UNLOCK_CNF03),
        READ_LOCK_03(0, 0, 0, R.string.ops_title_read_lock, ProgrammerOperation.CspStep.CSP_READ_LOCK_CNF03),
        WRITE_LOCK_03(0, 0, 0, R.string.ops_title_write_lock, ProgrammerOperation.CspStep.CSP_WRITE_LOCK_CNF03),
        UNLOCK_04(0, 0, 0, R.string.ops_title_unlock_02, ProgrammerOperation.CspStep.CSP_UNLOCK_CNF04),
        READ_LOCK_04(0, 0, 0, R.string.ops_title_read_lock, ProgrammerOperation.CspStep.CSP_READ_LOCK_CNF04),
        WRITE_LOCK_04(0, 0, 0, R.string.ops_title_write_lock, ProgrammerOperation.CspStep.CSP_WRITE_LOCK_CNF04),
        READ_LOCK_05(0, 0, 0, R.string.ops_title_read_lock, ProgrammerOperation.CspStep.CSP_READ_LOCK_CNF05),
        WRITE_LOCK_05(0, 0, 0, R.string.ops_title_write_lock, ProgrammerOperation.CspStep.CSP_WRITE_LOCK_CNF05);

        /**
         * Order must mirror the constants from UNLOCK_02 to WRITE_LOCK_04: position i maps to
         * UNLOCK_02.ordinal() + i, so cfg_btn_read_03 at position 4 gives 7 + 4 = 11,
         * READ_LOCK_03. READ_LOCK_05 and WRITE_LOCK_05 have no button here.
         */
        private static final int[] BUTTON_IDS = {
                R.id.cfg_btn_unlock_02, R.id.cfg_btn_read_02, R.id.cfg_btn_write_02,
                R.id.cfg_btn_unlock_03, R.id.cfg_btn_read_03, R.id.cfg_btn_write_03,
                R.id.cfg_btn_unlock_04, R.id.cfg_btn_read_04, R.id.cfg_btn_write_04};

        private final int titleRes;
        private final int subtitleRes;
        private final int iconRes;
        private final int codeRes;
        private final ProgrammerOperation.CspStep step;
        /**
         * Per-constant and mutable, so disabling an operation affects every user of the enum until
         * initAll or setEnabled(true).
         */
        private boolean enabled = true;

        OperationType(int titleRes, int subtitleRes, int iconRes, int codeRes, ProgrammerOperation.CspStep step) {
            this.titleRes = titleRes;
            this.subtitleRes = subtitleRes;
            this.iconRes = iconRes;
            this.codeRes = codeRes;
            this.step = step;
        }

        public static void initAll() {
            for (OperationType type : values()) type.enabled = true;
        }

        /** By ordinal; null when out of range. */
        public static OperationType fromIndex(int index) {
            // Any index outside 0..values().length - 1, negative included, gives null.
            return index >= 0 && index < values().length ? values()[index] : null;
        }

        /** The unlock, read and write buttons of the CNF02/03/04 lock panels. */
        public static OperationType fromViewId(int viewId) {
            int i = 0;
            while (BUTTON_IDS[i] != viewId) i++;
            return values()[UNLOCK_02.ordinal() + i];
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /** Shown in the operations list: enabled and started from there, not from a panel. */
        public boolean isVisible() {
            return enabled && titleRes != 0;
        }

        public Kind getKind() {
            // READ_ID has a list title yet counts as CONSOLE; every other titled operation is
            // ORDINAL and every untitled one CONSOLE.
            return titleRes != 0 && this != READ_ID ? Kind.ORDINAL : Kind.CONSOLE;
        }

        public ProgrammerOperation.CspStep getStep() {
            return step;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getSubtitleRes() {
            return subtitleRes;
        }

        /** The string id naming the operation in progress texts. */
        public int getCode() {
            return codeRes;
        }

        public String getTitle() {
            return HexFormat.getString(codeRes);
        }

        public String getButtonLabel() {
            // Panel-only operations have no menu title, so their progress text serves as the
            // button label.
            return HexFormat.getString(titleRes != 0 ? titleRes : codeRes);
        }

        @Override
        public Object getLevel() {
            // Example: WRITE reports the string "WRITE".
            return name();
        }
    }

    /** The console options, each bound to the control that sets it. */
    public enum ControlBinder {
        DEVICE_ID,
        ICSP_FEED,
        INIT_ERASE,
        SKIP_FF,
        FINAL_VERIFY,
        AUTONUMBER,
        TEST_BLANK,
        LIMIT_RANGE,
        ERASE_OTP,
        UNLOCK_BEFORE,
        LOCK_AFTER;

        /**
         * While a control is bound, the getters read it live; the three fields below are the
         * snapshot used once it is gone.
         */
        private CompoundButton control;
        private boolean checked;
        private boolean available;
        private String label = "";

        public static void bind(CompoundButton button, ControlBinder option) {
            // Replaces any earlier binding of the option; the snapshot values are left as they
            // were.
            option.control = button;
        }

        /** Drops every binding and value; runs when a chip console opens. */
        public static void init() {
            for (ControlBinder option : values()) {
                option.control = null;
                // Clears the snapshot as well, so an option that is never bound again reads as
                // unset, unavailable and unlabelled.
                option.checked = option.available = false;
                option.label = "";
            }
        }

        /** Keeps the controls' current state, so it outlives the console screen. */
        public static void saveState() {
            for (ControlBinder option : values()) {
                // Unbound options keep their previous snapshot; the binding itself stays, so the
                // getters still read the control until init runs.
                if (option.control != null) {
                    option.checked = option.control.isChecked();
                    option.available = option.control.getVisibility() == View.VISIBLE && option.control.isEnabled();
                    option.label = option.control.getText().toString();
                }
            }
        }

        public boolean isSet() {
            return control != null ? control.isChecked() : checked;
        }

        public boolean isAvailable() {
            // Available means visible and enabled; INVISIBLE or GONE counts as unavailable even
            // when enabled.
            return control != null ? control.getVisibility() == View.VISIBLE && control.isEnabled() : available;
        }

        public String getLabel() {
            return control != null ? control.getText().toString() : label;
        }

        public String getFlagText() {
            // Example: SKIP_FF gives "SKIP_FF " with a trailing space, so several flags can be
            // concatenated directly.
            return name() + ' ';
        }

        public String formatRange(AddressRange range) {
            // Produces "LIMIT_RANGE=<start>:<end> " from the range's two operation markers, again
            // ending in a space.
            return name() + '=' + range.format(AddressRange.Marker.OPER_START) + ':'
                    + range.format(AddressRange.Marker.OPER_END) + ' ';
        }
    }

    /** How the chip is connected; its code goes into every packet that carries the level byte. */
    public enum ConnectMode {
        ZIF,
        ICSP_PROG,
        ICSP_EXT;

        /**
         * Static and shared by every caller; ZIF until select is called.
         */
        private static ConnectMode current = ZIF;

        public static void select(ConnectMode mode) {
            current = mode;
        }
    }

    public static final class Level {
        private Level() {
        }

        public static byte getValue() {
            // The ordinal is the byte sent: ZIF 0, ICSP_PROG 1, ICSP_EXT 2, so reordering these
            // constants changes what the programmer receives.
            return (byte) ConnectMode.current.ordinal();
        }
    }

    /** Where the chip sits; the codes are the selected chip's placement codes (0 = none). */
    public enum PlacementType {
        /**
         * The string is a drawable name prefix; only ZIF gets the chip's placement code appended.
         */
        ZIF("plc", R.string.label_place_zif),
        ICSP("plcicsp", R.string.label_place_icsp),
        ADAPTER("plcadapter", R.string.label_place_adapter);

        private final String image;
        private final int labelRes;

        PlacementType(String image, int labelRes) {
            this.image = image;
            this.labelRes = labelRes;
        }

        public static PlacementType fromIndex(int index) {
            return index >= 0 && index < values().length ? values()[index] : null;
        }

        public byte getCode() {
            // Indexes the code table by ordinal, so that table must list ZIF, ICSP and ADAPTER
            // codes in this order.
            return ByteReader.getPlacementCodes()[ordinal()];
        }

        public String getImageName() {
            // %02x prints a negative byte as unsigned, so code 0x1a gives "plc1a", (byte) 0x9c
            // gives "plc9c" and code 0 gives "plc00".
            return this == ZIF ? image + String.format("%02x", getCode()) : image;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    /** Kind of a mini-log message. */
    public enum Mark {
        START_MARK,
        END_MARK,
        ERROR_MARK,
        MEM_CORRECTION_MARK
    }

    /** First byte of every packet. */
    public enum CommandCode {
        CMDCODE_OPEN(0x01),
        CMDCODE_RESET(0x02),
        CMDCODE_TEST_DIAGBUF(0x03),
        CMDCODE_GETID(0x04),
        CMDCODE_ERASE(0x05),
        CMDCODE_UNLOCK_SPECIAL(0x06),
        CMDCODE_READ_BASE(0x22),
        CMDCODE_WRITE_BASE(0x14),
        CMDCODE_READ_DATA(0x23),
        CMDCODE_WRITE_DATA(0x20),
        CMDCODE_READ_EXTRA(0x24),
        CMDCODE_WRITE_EXTRA(0x31),
        CMDCODE_GET_SPECIAL(0x40),
        CMDCODE_SET_SPECIAL(0x41),
        CMDCODE_ROM_UNLOCK(0x42),
        CMDCODE_GET_USERID(0x50),
        CMDCODE_SET_USERID(0x51),
        CMDCODE_READ_CONFIG(0x52),
        CMDCODE_WRITE_CONFIG(0x53),
        CMDCODE_READ_LOCK(0x54),
        CMDCODE_WRITE_LOCK(0x55),
        CMDCODE_TEST_ADAPTER(0x60);

        public final byte code;

        CommandCode(int code) {
            // Every code listed is below 0x80, so each byte keeps its positive value.
            this.code = (byte) code;
        }

        /** Null for a byte that is no command code. */
        public static CommandCode fromByte(byte code) {
            // A linear scan over the constants; the codes are all distinct, so at most one can
            // match.
            for (CommandCode c : values()) {
                if (c.code == code) return c;
            }
            return null;
        }
    }

    /** Tags of the config-panel controls and of the operation screen's exit button. */
    public enum ConfigBit {
        /**
         * Declaration order drives the index helpers below: the four CNF06 constants and each
         * block of eight lock bits must stay consecutive.
         */
        BTN_EXIT,
        EMPTY_TAG,
        CNF06_VPP,
        CNF06_VDD,
        CNF06_VCC,
        CNF06_DELAY,
        CNF07_VPP,
        CNF83_USERID_1,
        CNF83_USERID_2,
        CNF83_USERID_3,
        CNF83_USERID_4,
        CNF83_CALWORD0,
        CNF83_CALWORD1,
        CNF84_USERID_1,
        CNF84_USERID_2,
        CNF84_USERID_3,
        CNF84_USERID_4,
        CNF84_RESET_VECTOR,
        CNF02_LOCK_0, CNF02_LOCK_1, CNF02_LOCK_2, CNF02_LOCK_3,
        CNF02_LOCK_4, CNF02_LOCK_5, CNF02_LOCK_6, CNF02_LOCK_7,
        CNF03_LOCK_0, CNF03_LOCK_1, CNF03_LOCK_2, CNF03_LOCK_3,
        CNF03_LOCK_4, CNF03_LOCK_5, CNF03_LOCK_6, CNF03_LOCK_7,
        CNF04_LOCK_0, CNF04_LOCK_1, CNF04_LOCK_2, CNF04_LOCK_3,
        CNF04_LOCK_4, CNF04_LOCK_5, CNF04_LOCK_6, CNF04_LOCK_7;

        /** Vpp, Vdd, Vcc and delay spinners, in that order. */
        public static ConfigBit fromEprom(int index) {
            // Index 0..3 gives VPP, VDD, VCC, DELAY, the same order as EpromIndex.
            return values()[CNF06_VPP.ordinal() + index];
        }

        public static ConfigBit fromIndex02(int index) {
            return values()[CNF02_LOCK_0.ordinal() + index];
        }

        public static int toIndex02(ConfigBit bit) {
            // Example: toIndex02(CNF02_LOCK_5) is 5; a bit from another block falls outside 0..7,
            // so toIndex02(CNF03_LOCK_0) is 8.
            return bit.ordinal() - CNF02_LOCK_0.ordinal();
        }

        public static ConfigBit fromIndex03(int index) {
            return values()[CNF03_LOCK_0.ordinal() + index];
        }

        public static int toIndex03(ConfigBit bit) {
            return bit.ordinal() - CNF03_LOCK_0.ordinal();
        }

        public static ConfigBit fromIndex04(int index) {
            return values()[CNF04_LOCK_0.ordinal() + index];
        }

        public static int toIndex04(ConfigBit bit) {
            return bit.ordinal() - CNF04_LOCK_0.ordinal();
        }
    }

    /** The EPROM setting a GET_EPROM_SETTINGS_TO_SELECT request asks for. */
    public enum EpromIndex {
        VPP,
        VDD,
        VCC,
        DELAY;

        public static EpromIndex of(int index) {
            // An index outside 0..3 throws ArrayIndexOutOfBoundsException.
            return values()[index];
        }
    }

    /**
     * Chip categories of the main list. The ordinal is the devices.cc code; ALL shows every
     * category.
     */
    public enum SelectionMode {
        ALL(R.string.tab_title_all, R.drawable.ic_tab_all, R.id.v00_tab_all),
        MEMORY(R.string.tab_title_memory, R.drawable.ic_tab_memory, R.id.v00_tab_memory),
        MCU(R.string.tab_title_mcu, R.drawable.ic_tab_mcu, R.id.v00_tab_mcu),
        GAL(R.string.tab_title_gal, R.drawable.ic_tab_gal, R.id.v00_tab_gal),
        LOGIC(R.string.tab_title_logic, R.drawable.ic_tab_logic, R.id.v00_tab_logic),
        RAM(R.string.tab_title_ram, R.drawable.ic_tab_ram, R.id.v00_tab_ram);

        private final int titleRes;
        private final int iconRes;
        private final int contentId;
        private boolean available = true;

        SelectionMode(int titleRes, int iconRes, int contentId) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.contentId = contentId;
        }

        public static SelectionMode fromCode(int code) {
            // No range check: a code outside 0..5 throws ArrayIndexOutOfBoundsException.
            return values()[code];
        }

        /** A category is available when the database holds one of its chips; ALL always. */
        public static void updateAvailability(int[] codes) {
            // Example: codes {2, 4} leave ALL, MCU and LOGIC available; an empty array leaves only
            // ALL, and repeated codes change nothing.
            for (SelectionMode mode : values()) {
                mode.available = mode == ALL;
                for (int code : codes) {
                    if (code == mode.ordinal()) mode.available = true;
                }
            }
        }

        public boolean isAvailable() {
            return available;
        }

        public int getContentId() {
            return contentId;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getLabel() {
            return HexFormat.getString(titleRes);
        }

        public String getQuery() {
            // ALL uses the first query template and every category uses the second.
            return DeviceDatabaseHelper.QueryTemplates.templates[this == ALL ? 0 : 1];
        }

        /** Puts the category's list into its tab container. */
        public void bindView(DeviceListView view) {
            ((ViewGroup) ((Activity) view.getContext()).findViewById(contentId)).addView(view);
        }

        public Class<?> getActivityClass() {
            // LOGIC and RAM chips open their test screens; every other category, ALL included,
            // opens the device console.
            return this == LOGIC ? WPATestLogic.class : this == RAM ? WPATestRAM.class : WPADeviceConsole.class;
        }
    }

    /**
     * Package facts of a chip row: the package code (column ee), the type (vv, 0 = fits the ZIF
     * socket, otherwise an adapter package) and the algorithm (bb). The state is shared, so a
     * caller reads it right after configuring.
     */
    public static final class SelectionInfo {
        public static int kind;
        public static String name = "";

        private SelectionInfo() {
        }

        public static void configure(String code, int type, int algo) {
            // A null package code is stored as "", so the name getters never see null.
            name = code == null ? "" : code;
            kind = type;
        }

        public static String getSuffix() {
            // Example: name "PLCC32" with type 1 gives "-PLCC32"; type 0, or an empty name, gives
            // "".
            return kind == 0 || name.isEmpty() ? "" : "-" + name;
        }

        public static String getDescription() {
            return name + (kind == 0 ? "" : " " + HexFormat.getString(R.string.label_place_adapter));
        }

        /** Drawable of the package picture. */
        public static String getImageName() {
            // Lowercases and drops everything but letters and digits, so "SOIC-8" becomes
            // "pkg_soic8".
            return "pkg_" + name.toLowerCase().replaceAll("[^a-z0-9]", "");
        }

        /** Drawable of the ICSP connection picture. */
        public static String getIcspImageName() {
            return "vplcicsp";
        }
    }

    /** File request handed from the console to the buffer editor; 0 means none. */
    public enum FileRequest {
        REQUEST_LOAD,
        REQUEST_SAVE;

        public static int of(long id) {
            // The code is the ordinal plus one: id 0 gives 1 (REQUEST_LOAD), id 1 gives 2
            // (REQUEST_SAVE), leaving 0 free for no request.
            return (int) id + 1;
        }

        public static FileRequest fromCode(int code) {
            // Inverse of of(): 1 gives REQUEST_LOAD, 2 gives REQUEST_SAVE; 0 or any other code
            // throws ArrayIndexOutOfBoundsException.
            return values()[code - 1];
        }
    }
}
