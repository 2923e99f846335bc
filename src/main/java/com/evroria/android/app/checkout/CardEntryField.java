/*
 * Formats and checks card entry across three text fields: the card number is grouped with spaces
 * as it is typed, the expiry gets a slash after two characters, and the CVC is capped at the card
 * type's length. Input filters shape each edit before it lands, and text watchers react after it.
 * The number filter and watcher share spacerToDelete, so one backspace over a space also removes
 * the digit before it. A full card number that passes the Luhn check turns green and moves focus
 * to the expiry, and a full CVC builds a CreditCard and posts it on the event bus.
 */
package com.evroria.android.app.checkout;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.evroria.android.app.R;
import com.evroria.android.event.CreditCardEnteredEvent;
import com.evroria.android.event.EventBus;

import io.card.payment.CardType;
import io.card.payment.CreditCard;

public class CardEntryField extends LinearLayout {
    /**
     * Space positions counted in the formatted text: with {4, 11} a 15-digit number reads "1234
     * 567890 12345".
     */
    static final int[] AMEX_SPACER = {4, 11};
    /**
     * With {4, 9, 14} a 16-digit number reads "1234 5678 9012 3456"; the filter uses these for
     * every type whose length is not 15.
     */
    static final int[] NORMAL_SPACER = {4, 9, 14};
    private EditText cardEditText;
    private EditText dateEditText;
    private EditText cvcEditText;
    private CreditCard creditCard;

    /**
     * Index of a space the user just deleted, or 0 when none is pending; the card filter sets it
     * and the card watcher consumes it once.
     */
    private int spacerToDelete;


    public CardEntryField(Context context) {
        this(context, null);
    }

    public CardEntryField(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardEntryField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        spacerToDelete = 0;
        // Inflates with attachToRoot true so the children belong to this layout; setupViews finds
        // them with findViewById and must run after this.
        LayoutInflater.from(context).inflate(R.layout.card_entry_field, this, true);
        setupViews();
    }

    private void setupViews() {
        cardEditText = findViewById(R.id.card_entry_field_card_edit_text);
        cardEditText.addTextChangedListener(cardTextWatcher());
        cardEditText.setFilters(new InputFilter[]{cardInputFilter()});

        dateEditText = findViewById(R.id.card_entry_field_exp_edit_text);
        dateEditText.setFilters(new InputFilter[]{dateInputFilter()});

        cvcEditText = findViewById(R.id.card_entry_field_cvc_edit_text);
        cvcEditText.addTextChangedListener(cvcTextWatcher());
        cvcEditText.setFilters(new InputFilter[]{cvcInputFilter()});
    }

    private TextWatcher cardTextWatcher() {

        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {

                // Digits are read with spaces stripped, so "4242 4242 4242 4242" counts as 16.
                String rawText = StringHelper.getDigitsOnlyString(s.toString());
                CardType cardType = CardType.fromCardNumber(rawText);
                // verifyCard runs on every change while the digit count equals the type's length,
                // and may move focus to the expiry.
                if (rawText.length() == cardType.numberLength()) {
                    verifyCard();
                }

                // Set when a backspace removed a space; the digit just before it is then deleted
                // too, so "1234 " becomes "123" after one backspace. The flag is cleared before
                // s.delete because editing s inside afterTextChanged calls this watcher again,
                // which would otherwise delete another digit.
                if (spacerToDelete > 1) {
                    int to = spacerToDelete;
                    int from = spacerToDelete - 1;
                    spacerToDelete = 0;

                    if (to > from)               // Just an extra double check
                        s.delete(from, to);
                }

                // Re-normalises spacing over the whole text: a space is inserted where one is due
                // for the card type, and any space elsewhere is removed, with i stepped back so
                // the character that shifts into place is checked. Types of length 14 use the same
                // positions as 16.
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);

                    if (cardType.numberLength() == 15 && (i == 4 || i == 11) ||
                            (cardType.numberLength() == 16 || cardType.numberLength()==14) && (i == 4 || i == 9 || i == 14)) {
                        if ((c == ' ')) {
                            continue;
                        } else {
                            s.insert(i, " ");
                        }

                    } else {
                        if (c == ' ') {
                            s.delete(i, i + 1);
                            i -= 1;
                        }
                    }
                }


            }
        };
    }

    private InputFilter cardInputFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {

                int[] spacer;
                // Length of the text being replaced: 1 for a single-character backspace, 0 for a
                // plain insert.
                int cursorShift = dend - dstart;
                // Applies the edit to a copy to see the resulting text before accepting it.
                String modifiedContent = new SpannableStringBuilder(dest).replace(dstart, dend, source, start, end).toString();
                CardType cardType = CardType.fromCardNumber(StringHelper.getDigitsOnlyString(modifiedContent));

                // Rejects any edit that would take the digit count past the type's length;
                // returning "" leaves dest unchanged.
                if (StringHelper.getDigitsOnlyString(modifiedContent).length() > cardType.numberLength())
                    return "";

                // Resets the red or green set by verifyCard to black once an edit gets past the
                // length check.
                if (cardEditText.getCurrentTextColor() != ContextCompat.getColor(getContext(), R.color.black))
                    cardEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                SpannableStringBuilder builder = new SpannableStringBuilder(source);

                if (cardType.numberLength() == 15) {
                    spacer = AMEX_SPACER;
                } else {
                    spacer = NORMAL_SPACER;
                }

                for (int i = 0; i < spacer.length; i++) {

                    // A backspace landing exactly on a space is recorded, so the watcher also
                    // removes the preceding digit.
                    if (source.length() == 0 && dstart == spacer[i] && dest.charAt(dstart) == ' ') {
                        spacerToDelete = spacer[i];
                    }

                    // When the inserted text reaches a space position, a space is added at that
                    // offset inside it. Typing '5' at index 4 of "1234" gives location 0 and
                    // inserts " 5"; typing '4' at index 3 of "123" gives location 1, equal to end,
                    // and appends a space, giving "1234 ".
                    if (dstart - cursorShift <= spacer[i] && dstart + end - cursorShift >= spacer[i]) {
                        int location = spacer[i] - dstart;

                        if (location == end || (location >= 0 && location < end && builder.charAt(location) != ' ')) {
                            builder.insert(location, " ");
                            // end grows so later space positions are measured against the
                            // lengthened replacement.
                            end += 1;
                        }
                    }


                }


                return builder;
            }

        };
    }


    private void verifyCard() {

        // Spaces are stripped before the check; on success the number turns green and focus moves
        // to the expiry, otherwise it turns red.
        boolean validNumber = passesLuhnChecksum(StringHelper.getDigitsOnlyString(cardEditText.getText().toString()));

        if (!validNumber) {
            cardEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
        } else {
            cardEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.mid_green));
            dateEditText.requestFocus();
        }

    }

    private boolean passesLuhnChecksum(String number) {

        final int[][] sumTable = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 2, 4, 6, 8, 1, 3, 5, 7, 9}};
        int sum = 0, flip = 0;

        // Walks digits from the right, using row 0 of the table for the last digit and every
        // second one before it, and row 1 for the rest; row 1 holds the digit sum of each doubled
        // digit, so 7 counts as 14, then 5. For "4242" the sum is 2 + 8 + 2 + 8 = 20, which
        // passes; any non-digit fails at once, and an empty string passes with sum 0.
        for (int i = number.length() - 1; i >= 0; i--) {
            int k = number.charAt(i);
            if (!Character.isDigit(k))
                return false;

            sum += sumTable[flip++ & 0x1][k - '0'];
        }
        return sum % 10 == 0;
    }


    public void cvcFieldReset() {
        // Clearing the field also runs the CVC watcher with empty text.
        cvcEditText.setText(null);
        cvcEditText.requestFocus();


    }

    private InputFilter dateInputFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {

                // Applies the edit to a copy to see the length the expiry would reach.
                String modifiedContent = new SpannableStringBuilder(dest).replace(dstart, dend, source, start, end).toString();


                SpannableStringBuilder builder = new SpannableStringBuilder(source);

                // A change that would make the text exactly six characters long is dropped and
                // focus moves to the CVC, so typing holds the expiry at five characters such as
                // "12/25".
                if (modifiedContent.length() == 6) {
                    cvcEditText.requestFocus();
                    return "";
                }

                // Only a change that grows the text to two characters gets a slash, so typing "1"
                // then "2" yields "12/", while deleting back to two characters adds nothing.
                if (dest.length() < modifiedContent.length() && modifiedContent.length() == 2) {
                    builder.append("/");

                }

                return builder;
            }
        };
    }

    private TextWatcher cvcTextWatcher() {

        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {

                // The CVC length comes from the type detected from the card number currently
                // entered.
                CardType cardType = CardType.fromCardNumber(StringHelper.getDigitsOnlyString(cardEditText.getText().toString()));

                // Input completes as soon as the CVC reaches that length.
                if (cardType.cvvLength() == s.length()) {
                    doneInput();
                }

            }
        };
    }

    private InputFilter cvcInputFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {

                String modifiedContent = new SpannableStringBuilder(dest).replace(dstart, dend, source, start, end).toString();
                CardType cardType = CardType.fromCardNumber(StringHelper.getDigitsOnlyString(cardEditText.getText().toString()));

                // Edits that would make the CVC longer than the card type allows are rejected by
                // returning "".
                if (cardType.cvvLength() < modifiedContent.length())
                    return "";
                else
                    return new SpannableStringBuilder(source);
            }
        };
    }


    private void doneInput() {
        int month = 0;
        int year = 0;
        // Reads whatever the expiry field holds; month and year default to 0.
        String expiration = dateEditText.getText().toString();

        // An expiry typed without a slash, such as "1225", gets one after the month and is written
        // back as "12/25"; that setText passes the date filter because five characters trigger
        // neither of its cases.
        if (!expiration.toLowerCase().contains("/") && expiration.length() > 2) {
            StringBuilder expirationBuilder = new StringBuilder(expiration);
            expirationBuilder.insert(2, "/");
            expiration = expirationBuilder.toString();
            dateEditText.setText(expiration);
        }

        String components[] = expiration.split("/");
        // Month and year stay 0 unless there are exactly two parts, the month not empty (split
        // drops only an empty last part). "12/25" gives month 12 and year 25, with the year kept
        // as typed.
        if (components.length == 2 && !components[0].isEmpty()) {
            month = Integer.parseInt(components[0]);
            year = Integer.parseInt(components[1]);
        }

        String cardNumber = StringHelper.getDigitsOnlyString(cardEditText.getText().toString());

        // Builds the card from digits only and the CVC as typed, with empty strings for the last
        // two arguments, and posts it for subscribers.
        CreditCard card = new CreditCard(cardNumber, month, year, cvcEditText.getText().toString(), "", "");

        EventBus.getBus().post(new CreditCardEnteredEvent(card));

    }

}
