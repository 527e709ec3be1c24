/*
 * Lists every outcome a response check can produce. Each constant is bound to the command that
 * yields it, or to null, and to a failed flag that the constructor fixes. Callers pass a RuleSet
 * to evaluate: many constants just return their flag, and the rest hand the decision to a RuleSet
 * hook, often passing themselves so that one hook can serve several outcomes. The constants also
 * carry writable detail fields. Because each constant is a single shared instance, a parser that
 * fills these in, as the blank check does for BLANK_TEST_ERROR, replaces whatever was stored there
 * before.
 */
package unnamed;

public enum CheckResult {
    /**
     * OK and ERROR have no command, and evaluate returns their fixed flag: false for OK, true for
     * ERROR.
     */
    OK(null, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    ERROR(null, true) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    /**
     * The result for a timeout comes from RuleSet.onTimeout rather than from the failed flag.
     */
    TIMEOUT_ERROR(null, true) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onTimeout();
        }
    },
    TEST_OK(ProgramCommand.CMD_TEST_STATUS, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    ZIF_OVC_STATE(ProgramCommand.CMD_TEST_STATUS, true) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onOvercurrent();
        }
    },
    INTERNAL_VERIFY_ERR(ProgramCommand.CMD_TEST_STATUS, true) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onInternalVerifyError();
        }
    },
    /**
     * The PIC and MFC ID outcomes and MFC_ID_UNAVAILABLE all map to CMD_GET_ID, so usesIdCommand
     * is true for each of them; isPicId separates the PIC pair from the rest.
     */
    MFC_ID_OK(ProgramCommand.CMD_GET_ID, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    MFC_ID_WRONG(ProgramCommand.CMD_GET_ID, true) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    PIC_ID_OK(ProgramCommand.CMD_GET_ID, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    PIC_ID_WRONG(ProgramCommand.CMD_GET_ID, true) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    MFC_ID_UNAVAILABLE(ProgramCommand.CMD_GET_ID, true) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    /**
     * Passes itself so that onUserIdResult, which USERID_VERIFY_ERROR also calls, can tell the two
     * outcomes apart.
     */
    GET_USERID_OK(ProgramCommand.CMD_GET_USERID, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onUserIdResult(this);
        }
    },
    ERASE_OK(ProgramCommand.CMD_ERASE, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    /**
     * The base, data and extra read outcomes share onMemoryRead and identify themselves through
     * the argument.
     */
    READ_BASE_OK(ProgramCommand.CMD_READ_BASE, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onMemoryRead(this);
        }
    },
    READ_DATA_OK(ProgramCommand.CMD_READ_DATA, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onMemoryRead(this);
        }
    },
    READ_EXTRA_OK(ProgramCommand.CMD_READ_EXTRA, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onMemoryRead(this);
        }
    },
    CHECKSUMS_READY(null, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onChecksumsReady();
        }
    },
    /**
     * Every unlock and lock-ROM read outcome goes to onLockEvent with itself as the argument.
     */
    UNLOCK_02_OK(ProgramCommand.CMD_UNLOCK_ROM_02, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onLockEvent(this);
        }
    },
    UNLOCK_03_OK(ProgramCommand.CMD_UNLOCK_ROM_03, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onLockEvent(this);
        }
    },
    UNLOCK_04_OK(ProgramCommand.CMD_UNLOCK_ROM_04, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onLockEvent(this);
        }
    },
    READ_LOCK_ROM_02_OK(ProgramCommand.CMD_READ_LOCK_ROM_02, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onLockEvent(this);
        }
    },
    READ_LOCK_ROM_03_OK(ProgramCommand.CMD_READ_LOCK_ROM_03, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onLockEvent(this);
        }
    },
    READ_LOCK_ROM_04_OK(ProgramCommand.CMD_READ_LOCK_ROM_04, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onLockEvent(this);
        }
    },
    READ_LOCK_ROM_05_OK(ProgramCommand.CMD_READ_LOCK_ROM_05, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onLockEvent(this);
        }
    },
    GET_CONFIG_OK(ProgramCommand.CMD_GET_CONFIG, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onConfigResult(this);
        }
    },
    GET_LOCK_OK(ProgramCommand.CMD_GET_LOCK, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onLockResult(this);
        }
    },
    READ_AVR_CAL_OK(ProgramCommand.CMD_READ_AVR_CALIBR, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onCalibrationRead();
        }
    },
    READ_SECREG_OK(ProgramCommand.CMD_READ_SECREG, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    /**
     * Each verify error calls the same hook as the matching read result, while its OK twin returns
     * false through isFailed.
     */
    CFG_VERIFY_ERROR(ProgramCommand.CMD_GET_CONFIG, true) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onConfigResult(this);
        }
    },
    CFG_VERIFY_OK(ProgramCommand.CMD_GET_CONFIG, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    LOCK_VERIFY_ERROR(ProgramCommand.CMD_GET_LOCK, true) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onLockResult(this);
        }
    },
    LOCK_VERIFY_OK(ProgramCommand.CMD_GET_LOCK, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    VERIFY_MEMORY_WRITE_OK(null, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    VERIFY_MEMORY_WRITE_ERROR(null, true) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onWriteVerifyError();
        }
    },
    PURE_MEMORY_VERIFY_OK(null, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    /**
     * Every pure-verify outcome except PURE_MEMORY_VERIFY_OK goes to onPureVerifyResult. NEXT_PAGE
     * and TILL_END have failed set to false, while SKIP and the error kinds have it set to true,
     * so the flag alone cannot tell them apart.
     */
    PURE_MEMORY_VERIFY_ERROR(null, true) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onPureVerifyResult(this);
        }
    },
    PURE_MEMORY_VERIFY_NEXT_PAGE(null, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onPureVerifyResult(this);
        }
    },
    PURE_MEMORY_VERIFY_SKIP(null, true) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onPureVerifyResult(this);
        }
    },
    PURE_MEMORY_VERIFY_TILL_END(null, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onPureVerifyResult(this);
        }
    },
    PURE_MEMORY_VERIFY_NEXT_PAGE_ERROR(null, true) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onPureVerifyResult(this);
        }
    },
    USERID_VERIFY_OK(ProgramCommand.CMD_GET_USERID, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    USERID_VERIFY_ERROR(ProgramCommand.CMD_GET_USERID, true) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onUserIdResult(this);
        }
    },
    ADAPTER_OK(ProgramCommand.CMD_TEST_ADAPTER, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    ADAPTER_WRONG(ProgramCommand.CMD_TEST_ADAPTER, true) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onAdapterError();
        }
    },
    BLANK_TEST_OK(null, false) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return isFailed();
        }
    },
    /**
     * BlankCheckResponse fills this constant with the first mismatching byte, the expected byte,
     * the index and the size before returning it.
     */
    BLANK_TEST_ERROR(null, true) {
        @Override
        public boolean evaluate(RuleSet rules) {
            return rules.onBlankTestError();
        }
    };

    /**
     * These start at zero and hold whatever the last setter call stored, and every user of the
     * constant sees that value.
     */
    private byte readByte = 0;
    private byte expectedByte = 0;
    private int errorIndex = 0;
    private int bank = 0;
    /**
     * Set only by the constructor, from each constant's arguments.
     */
    private boolean failed = false;
    private ProgramCommand command;

    CheckResult(ProgramCommand command, boolean truth) { failed = truth;
      this.command = command; }

    public boolean isFailed() {
        return failed;
    }

    /**
     * True only for constants bound to CMD_GET_ID; constants with a null command return false.
     */
    public boolean usesIdCommand() {
        return (null != command) && command.equals(ProgramCommand.CMD_GET_ID);
    }

    /**
     * Returns the constant with the given ordinal, with bounds checking.
     * 
     * @return enum's constant
     */
    public static CheckResult fromOrdinal(int ordinal) {
        // Ordinals follow declaration order, so 0 gives OK, and inserting or moving a constant
        // changes what a stored ordinal maps to. An ordinal of -1 or values().length throws
        // CodedException 9040.
        if (ordinal < 0 || ordinal >= values().length) {
            throw new CodedException(9040);
        }
        return values()[ordinal];
    }

    /**
     * Whatever constant this is called on, the lock byte accessors read and write
     * LOCK_VERIFY_ERROR's fields. So ERROR.setLockReadByte(b) followed by
     * LOCK_VERIFY_ERROR.getReadByte() returns b.
     */
    public byte getLockReadByte() {
        return LOCK_VERIFY_ERROR.readByte;
    }

    public void setLockReadByte(byte readByte) {
        LOCK_VERIFY_ERROR.readByte = readByte;
    }

    public byte getLockExpectedByte() {
        return LOCK_VERIFY_ERROR.expectedByte;
    }

    public void setLockExpectedByte(byte expectedByte) {
        LOCK_VERIFY_ERROR.expectedByte = expectedByte;
    }

    /**
     * Unlike the lock accessors, this and the other plain accessors use the receiver's own fields.
     */
    public byte getReadByte() {
        return readByte;
    }

    public void setReadByte(byte readByte) {
        this.readByte = readByte;
    }

    public byte getExpectedByte() {
        return expectedByte;
    }

    public void setExpectedByte(byte expectedByte) {
        this.expectedByte = expectedByte;
    }

    public int getErrorIndex() {
        return errorIndex;
    }

    public void setErrorIndex(int errorIndex) {
        this.errorIndex = errorIndex;
    }

    /**
     * BlankCheckResponse stores 8 here on the fixed path, and otherwise the size given to its
     * constructor.
     */
    public void setBank(int bank) {
        this.bank = bank;
    }

    public int getBank() {
        return bank;
    }

    /**
     * Compares ordinals, so it is true only for PIC_ID_OK and PIC_ID_WRONG.
     */
    public boolean isPicId() {
        final int ord = ordinal();
        return (ord == PIC_ID_OK.ordinal() || ord == PIC_ID_WRONG.ordinal());
    }

    /**
     * Constants that return isFailed ignore the RuleSet argument, so null is accepted there;
     * delegating constants call a method on it and throw NullPointerException when it is null.
     */
    public abstract boolean evaluate(RuleSet rules);
}
