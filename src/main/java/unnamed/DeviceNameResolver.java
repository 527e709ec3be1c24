package unnamed;

/**
 * Chooses one of a family's name forms by family code, config word and name prefix, falling back to
 * forms[0].
 */
public abstract class DeviceNameResolver {

	protected Object[] args;

	public DeviceNameResolver withArgs(Object... args) {
		this.args = args;
		return this;
	}

	public String resolveName() {

		int family = getFamily();
		// The family must have an entry whose names array is long enough for the index the branch
		// returns.
		String[] forms = ChipTables.logicSets.get(family).names;

		switch (family) {
			case 0:
				if (!getPrefix().startsWith("74"))
					return forms[1];
				break;
			case 1:
				if (getConfigWord() == 9)
					return forms[1];
				break;
			case 2:
				if (getConfigWord() == 5)
					return forms[1];
				break;
			// For these families, config word 6 is checked before the "DS" prefix and takes
			// precedence.
			case 49:
			case 56:
				if (getConfigWord() == 6)
					return forms[1];

				if (getPrefix().startsWith("DS"))
					return forms[2];
				break;
			case 50:
			case 55:
				if (getConfigWord() == 6)
					return forms[1];
				break;
			case 99:
			case 102:
				if (getPrefix().startsWith("PIC12"))
					return forms[1];
				break;
			case 101:
				if (getPrefix().startsWith("PIC12"))
					return forms[1];

				if (getPrefix().startsWith("PIC10"))
					return forms[2];
				break;
			case 208:
			case 209:
			case 210:
				if (getPrefix().startsWith("DS"))
					return forms[1];
				break;
		}

		return forms[0];
	}

	public abstract int getFamily();

	public abstract int getConfigWord();

	public abstract String getPrefix();
}
