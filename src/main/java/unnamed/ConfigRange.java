package unnamed;

public class ConfigRange extends AddressRange {
	// тип конфигурации, для которой выполняются операции при смене конца диапазона
	private PicFamily configType = null;
	// нули старших разрядов для отображения
	private String zeroPad = "00";
	// параметр формата при выводе конца диапазона
	private int fixedWidth = 1;
	// поле конфигурации, к которому относится диапазон
	private CheckLevels.ConfigBit tagType;
	
	/**
	 * @param max максимальное значение
	 * @param kind тип представления чисел
	 */
	public ConfigRange(int max, int kind) {
		// Each division by 255 that leaves more than 1 adds two zeros of padding. Max 255 keeps
		// "00" and width 1. Max 65535 gives 257, then 1, so the result is "0000" and width 0. Max
		// 16777215 gives "000000".
		super(max, kind);
		// дополнительные нули для больших максимумов
		while ((max /= 255) > 1) {
			zeroPad += "00";
			fixedWidth = 0;
		}
		// This default is non-null because the switches in pic12Action and pic14Action throw
		// NullPointerException on a null tag.
		tagType = CheckLevels.ConfigBit.EMPTY_TAG;
	}
	
	/**
	 * The argument is ignored, and getStart also returns 0, so the start never moves.
	 */
	@Override
	public void setStart(int start) {
		// старт конфигурационного диапазона всегда 0
		super.setStart(0);
	}

	@Override
	public void setEnd(int end) {
		super.setEnd(end);
		// Without a configuration type, only the bound is stored.
		if (configType != null) {
			ChipCommand action = resolveAction();
			if (action != null) {
				// The operation receives the bytes of the value as passed, before super.setEnd
				// clamps it.
				configType.sendCommand(action, ByteUtils.intToBytes(end));
			}
		}
	}
	/**
	 * Поиск действия, которое должно быть выполнено при
	 * сдвиге конца диапазона
	 * @return операция, либо <b>null</b>, если действие не требуется
	 */
	private ChipCommand resolveAction() {
		switch (configType) {
		case CFG81_ATMEL_AVR_V0:
			return ChipCommand.SET_AVR81_CALIBRATION
			.withArguments(tagType);
		case CFG82_PIC18F:
			return ChipCommand.UPDATE_PIC_ALL_USERID
			.withArguments(tagType);
		case CFG83_PIC_14BIT:
			return pic14Action(tagType);
		case CFG84_PIC_12BIT:
			return pic12Action(tagType);
		case CFG05_ROM93S_PROTECTION:
			return ChipCommand.SET_ROM93S_WPR_ADDR;
		default: return null;
		}
	}

	/**
	 * Выбор операции для полей PIC 12-бит (userID, вектор сброса)
	 * @param pos поле конфигурации
	 * @return действие при сдвиге границы поля <b>pos</b>
	 */
	private ChipCommand pic12Action(CheckLevels.ConfigBit pos) {
		switch (pos) {
		case CNF84_USERID_1:
		case CNF84_USERID_2:
		case CNF84_USERID_3:
		case CNF84_USERID_4:
			return ChipCommand.UPDATE_PIC_ALL_USERID
			.withArguments(pos);
		case CNF84_RESET_VECTOR:
			return ChipCommand.UPDATE_PIC12BIT_RESET_VECTOR;
		default: return null;
		}
	}
	
	/**
	 * Выбор операции для полей PIC 14-бит (userID, калибровочные слова)
	 * @param pos поле конфигурации
	 * @return действие при сдвиге границы поля <b>pos</b>
	 */
	private ChipCommand pic14Action(CheckLevels.ConfigBit pos) {
		switch (pos) {
			case CNF83_USERID_1:
			case CNF83_USERID_2:
			case CNF83_USERID_3:
			case CNF83_USERID_4:
				return ChipCommand.UPDATE_PIC_ALL_USERID
				.withArguments(pos);
			case CNF83_CALWORD0:
			case CNF83_CALWORD1:
				return ChipCommand.UPDATE_PIC14BIT_CALIBR_WORD
				.withArguments(pos);
			
		default: return null;
		}
	}
	
	/**
	 * Установка типа конфигурации
	 * @param tag тип конфигурации (см. {@link PicFamily}) 
	 * @return данный объект
	 */
	public ConfigRange setConfigType(PicFamily tag) {
		configType = tag;
		return this;
	}
	
	/**
	 * Установка поля конфигурации
	 * @param tagType поле конфигурации
	 * @return данный объект
	 */
	public ConfigRange setTagType(CheckLevels.ConfigBit tagType) {
		this.tagType = tagType;
		return this;
	}

	/**
	 * Start markers, which have even ordinals, print the zero padding instead of a number because
	 * the start is always 0. TRUE_END prints the maximum with width 1. Kind 30 keeps the
	 * superclass's decimal output.
	 */
	@Override
	public String format(Marker type) {
		// полные границы: выводится максимум
		if (type.compareTo(Marker.OPER_END) > 0)
			return (getKind() == 30)
				? super.format(type)
				: (
					type.ordinal() % 2 == 0
					? zeroPad
					: HexFormat.toHexPadded(getMax(), "", 1)
				);
		else
		if (null != configType) {
			switch (configType) {
			// для PIC 12/14-бит конец выводится как 16-битное слово
			case CFG83_PIC_14BIT:
			case CFG84_PIC_12BIT:
				// The cast keeps only the low 16 bits of the end, so an end of 0x12345 is
				// formatted from 0x2345.
				return type.ordinal() % 2 == 0
					? zeroPad
					: HexFormat.toHex((short) getEnd(), "", false);
			default:
				break;
			} // switch
		} // if
		
		// Here the end is padded with fixedWidth, which the constructor sets to 0 for large
		// maxima.
		return getKind() == 30
			? super.format(type)
			: (
				type.ordinal() % 2 == 0
				? zeroPad
				: HexFormat.toHexPadded(getEnd(), "", fixedWidth)
			);
	} // format

	/**
	 * Always true. setEnd clamps the end to at least 0 and the start is fixed at 0, so start never
	 * exceeds end.
	 */
	@Override
	public boolean isInRange() {
		// конфигурационный диапазон всегда считается корректным
		return true;
	}

	@Override
	public int getStart() {
		return 0;
	}
}
