/*
 * Holds a TradeoffEnum choice and stores it in the two-bit field 0x60 of a flags integer. setFlags
 * replaces that field, and setValueFromFlags maps each of its four possible values back to one
 * choice, so writing and then reading gives back the same setting.
 */
package com.dorrolia.rnt.options;

public class PerformanceTradeoff extends Option<TradeoffEnum> {
    
    public PerformanceTradeoff(TradeoffEnum value) {
        this.value = value;
    }

    public PerformanceTradeoff() {
        this.value = TradeoffEnum.NORMAL;
    }

    @Override
    public int nativeOption() {
        return value.getBitmap();
    }

    @Override
    public int setFlags(int flags) {
        int mask = 0x60;
        // Clearing the field first lets a lower setting replace a higher one: CAREFUL on flags
        // 0x61 gives 0x41, not 0x61.
        flags &= ~mask;
        flags |= nativeOption();
        return flags;
    }

    @Override
    public void setValueFromFlags(int flags) {
        switch (flags & 0x60) {
        case 0:
            value = TradeoffEnum.NORMAL;
            break;
        case 32:
            value = TradeoffEnum.FAST;
            break;
        case 64:
            value = TradeoffEnum.CAREFUL;
            break;
        case 96:
            value = TradeoffEnum.PRECISE;
            break;
        default:
        throw new IllegalArgumentException("Unhandled TradeoffEnum flag");

        }
    }

}
