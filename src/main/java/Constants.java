/**
 * Holds named compile-time constants, mostly bytes and a few ints, with no methods or state.
 * Because each field is static final with a constant initializer, the compiler copies its value
 * into every class that uses it, so changing a value means recompiling those classes too.
 */
public class Constants
{
	/**
	 * Evaluates to 9, since masking with 0x0f keeps the low four bits, and those already hold all
	 * of 9.
	 */
	public final static byte CONST_01 = (byte)(9 & 0x0f);
	public final static byte CONST_02 = 1;
	public final static byte CONST_03 = 0;
	public final static byte CONST_04 = 5;
	public final static byte CONST_05 = 2;
	/**
	 * Shifting 2 left by one gives 4; the cast is needed because a shift yields an int.
	 */
	public final static byte CONST_06 = (byte)(2 << 1);
	public final static byte CONST_07 = 3;
	public final static byte CONST_08 = 4;
	public final static byte CONST_09 = 2;
	/**
	 * 31 - 22 is 9, shifting right by three gives 1, and masking with 7 leaves 1.
	 */
	public final static byte CONST_10 = (byte)(((byte)(31 - 22) >> 3) & (byte)(7));
	/**
	 * 6 / 2 is 3 and 3 & 3 is 3; 5 / 2 truncates to 2 and 3 & 2 is 2; 3 ^ 2 gives 1, a constant
	 * that fits a byte without an outer cast.
	 */
	public final static byte CONST_11 = ((byte)(3 & (byte)(6 / 2)) ^ (byte)(3 & (byte)(5 / 2)));
	public final static byte CONST_12 = 4;
	public final static byte CONST_13 = 2;
	public final static byte CONST_14 = 2;
	/**
	 * Declared int because 8 << 4 is 128, one past the largest byte value of 127.
	 */
	public final static int CONST_15 = 8 << 4;
	public final static byte CONST_16 = 7;
	/**
	 * & binds tighter than ^, so this is 31 ^ (31 & 26) = 31 ^ 26 = 5.
	 */
	public final static byte CONST_17 = (byte)(31 ^ 31 & 26);
	/**
	 * 31 - 17 gives 14.
	 */
	public final static byte CONST_18 = (byte)(31 - (byte)17);
	public final static byte CONST_19 = 3;
	public final static byte CONST_20 = 0;
	/**
	 * 0x18 is 24, and shifting right by three gives 3.
	 */
	public final static byte CONST_21 = (byte)(0x18 >> 3);
	public final static byte CONST_22 = 13;
	public final static byte CONST_23 = 14;
	public final static byte CONST_24 = 10;
	public final static byte CONST_25 = (byte)(0 & 0x3f);
	public final static byte CONST_26 = 1;
	public final static byte CONST_27 = (byte)(2 & 0xf);
	public final static byte CONST_28 = 3;
	public final static byte CONST_29 = 4;
	public final static byte CONST_30 = 5;
	public final static byte CONST_31 = 6;
	public final static byte CONST_32 = 7;
	public final static byte CONST_33 = 8;
	public final static byte CONST_34 = 9;
	/**
	 * 18 - 2 is 16, which the 0x1f mask leaves unchanged.
	 */
	public final static byte CONST_35 = (byte)((18 - (byte)2) & 0x1f);
	public final static byte CONST_36 = 12;
	public final static byte CONST_37 = 17;
	public final static byte CONST_38 = 18;
	public final static byte CONST_39 = 19;
	/**
	 * 61 >> 2 is 15, and masking with 15 keeps 15.
	 */
	public final static byte CONST_40 = (byte)(15 & (61 >> 2));
	public final static byte CONST_41 = 11;
	public final static byte CONST_42 = 8;
	public final static byte CONST_43 = 13;
	public final static byte CONST_44 = 5;
	public final static byte CONST_45 = 4;
	public final static byte CONST_46 = 0;
	public final static byte CONST_47 = 6;
	public final static byte CONST_48 = 10;
	public final static byte CONST_49 = 3;
	public final static byte CONST_50 = 4;
	public final static byte CONST_51 = 2;
	public final static byte CONST_52 = 4;
	public final static byte CONST_53 = 12;
	public final static byte CONST_54 = 11;
	public final static byte CONST_55 = 6;
	public final static byte CONST_56 = 30;
	public final static byte CONST_57 = 15;
	public final static byte CONST_58 = 11;
	public final static byte CONST_59 = 17;
	public final static byte CONST_60 = 27;
	public final static byte CONST_61 = 12;
	public final static byte CONST_62 = 14;
	public final static byte CONST_63 = 28;
	public final static byte CONST_64 = 10;
	public final static byte CONST_65 = 19;
	public final static byte CONST_66 = 7;
	public final static byte INT_67 = 23;
	public final static byte CONST_68 = 13;
	public final static byte CONST_69 = 20;
	public final static byte ANSWER_ONE = 5;
	public final static byte CONST_71 = 8;
	/**
	 * The only negative value here; widening it to int sign-extends, so it stays -1 rather than
	 * becoming 255.
	 */
	public final static byte CONST_72 = -1;
	public final static byte CONST_73 = 31;
	public final static byte CONST_74 = 29;
	public final static byte CONST_75 = 2;
	public final static byte CONST_76 = 34;
	public final static byte CONST_77 = 16;
	public final static byte CONST_78 = 0;
	public final static byte CONST_79 = 18;
	public final static byte CONST_80 = 32;
	public final static byte CONST_81 = 4;
	public final static byte CONST_82 = 3;
	public final static byte CONST_83 = 1;
	public final static byte CONST_84 = 21;
	public final static byte CONST_85 = 9;
	public final static byte CONST_86 = 35;
	public final static byte CONST_87 = 1;
	public final static byte CONST_88 = 3;
    /**
     * The first six values are far above 127, so these fields must be int; INT_07 would fit a byte
     * but is still declared int.
     */
    public final static int INT_01 = 7475985;
    public final static int INT_02 = 16758160;
    public final static int INT_03 = 16646055;
    public final static int INT_04 = 14980909;
    public final static int INT_05 = 4653313;
    public final static int INT_06 = 16689484;
    public final static int INT_07 = 8;
}
