/*
 * Result of slot detection in CTCAReader: slot holds one of the constants below, with negative
 * values meaning no usable card, and cardType holds the type the reader reported.
 */
package com.taldalin.hybrid.pos.plugin;

public class SlotCard {
    public final static int CONTACTLESS_SLOT = 0;
    public final static int CONTACT_SLOT = 1;
    public final static int NO_SLOT = -1;
    public final static int DOUBLE_SLOT = -2;
    public final static int WRONG_SLOT = -3;

    /**
     * Value set by findTheSlotThatHasCardOn when the contact reader reports a card.
     */
    public final static int CARD_SLOT = 2;

    /**
     * isCPU returns negative values unchanged, so they double as error codes.
     */
    public int slot;//see above constants
    public int cardType;//relevant only if slot is CONTACTLESS_SLOT or CARD_SLOT

    @Override
    public String toString() {
        String slotName;
        if (slot == CONTACTLESS_SLOT) {
            slotName = "CONTACTLESS_SLOT";
        } else if (slot == CONTACT_SLOT) {
            slotName = "CONTACT_SLOT";
        } else if (slot == NO_SLOT) {
            slotName = "NO_SLOT";
        } else if (slot == DOUBLE_SLOT) {
            slotName = "DOUBLE_SLOT";
        } else {
            slotName = "WRONG_SLOT";
        }
        return "cardType: " +  cardType +
                ", slot" + slotName;
    }
}
