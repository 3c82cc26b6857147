/*
 * A phone-number EditText that rewrites its text on every edit into the form "+<code> <nnn
 * nnn-nn-nn...>" and reports whether the number has an acceptable length. The TextWatcher passes
 * the raw text to getFormatPhone. That method strips separators and leading zeros, finds the
 * country from the leading digits, splits the code from the number and rebuilds the text. The
 * result is written back through setTextToNumber with the watcher detached. The locale's country
 * decides both the hint and the "+code" prefilled when an empty field gains focus. setPhoneChanged
 * must be called before the first edit reaches formatting, because the listener is called without
 * a null check.
 */
package ru.pelraro.registration.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneEditor extends EditText implements CheckEditTextInterface {

    private static final String HINT_SAMPLE = "1234567890";
    private ICheckable mCheck;
    private PhoneTextLengthChanged phoneChanged;
    /**
     * Last text seen by the watcher. The delete branch trims or reformats only when it is
     * non-empty, and both that branch and getFormatPhone overwrite it.
     */
    private String mPrevText = "";

    public PhoneEditor(Context context) {
        this(context, null);
    }

    public PhoneEditor(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public PhoneEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setPhoneChanged(PhoneTextLengthChanged phoneChanged) {
        this.phoneChanged = phoneChanged;
    }

    public void init() {
        setInputType(InputType.TYPE_CLASS_PHONE);
        addTextChangedListener(mPhoneWatcher);
        setOnFocusChangeListener(mPhoneFocus);
        CountryCode cc = getCountryCode();
        // Подсказка с кодом страны и образцом номера
        String codeValue = null;
        // The hint shows the real code when the locale matches a known country, otherwise sample
        // digits of the default code length. With a code c and a number length of 10, the hint is
        // "+c 123 456-78-90".
        if (CountryCode.DEFAULT == cc) {
            codeValue = generatePhoneHint(cc.getPhoneCodeLength());
        } else {
            codeValue = String.valueOf(cc.getCode());
        }
        String numberValue = formatPhoneSecondPart(cc, generatePhoneHint(cc.getPhoneNumberLength()));
        setHint(formatFullPhone(codeValue, numberValue));
    }

    // Генерация строки hint для поля ввода номера телефона
    private String generatePhoneHint(int len) {
        StringBuilder sb = new StringBuilder();
        // Appends whole or partial copies of the sample until len is reached, so len 12 gives
        // "123456789012" and len 0 or less gives an empty string.
        while (sb.length() < len) {
            sb.append(HINT_SAMPLE.substring(0, Math.min(HINT_SAMPLE.length(), len - sb.length())));
        }
        return sb.toString();
    }

    // Слушатель изменения фокуса на номере телефона
    // При получении фокуса пустым полем подставляется код страны из локали, если страна известна
    private OnFocusChangeListener mPhoneFocus = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            PhoneEditor phoneEdit = PhoneEditor.this;
            if (hasFocus && phoneEdit.getText().toString().equals("")) {
                CountryCode cc = getCountryCode();
                if (cc != CountryCode.DEFAULT) {
                    String code = "+" + cc.getCode();
                    phoneEdit.setText(code);
                    // The cursor goes after the prefix so typing continues the number.
                    phoneEdit.setSelection(code.length());
                }
            }
        }
    };

    /**
     * Keeps only the digits of the displayed text, so "+7 123 456-78" gives "712345678".
     */
    public String getPhone() {
        String phoneNumber = "";
        for (int i = 0; i < getText().toString().length(); i++) {
            char ch = getText().toString().charAt(i);
            if (ch >= '0' && ch <= '9') {
                phoneNumber += ch;
            }
        }
        return phoneNumber;
    }

    private void setTextToNumber(String text, int pos) {
        // Detaching the watcher stops setText from re-entering onTextChanged, which would
        // otherwise reformat its own output again.
        removeTextChangedListener(mPhoneWatcher);
        setText(text);
        setSelection(pos);
        addTextChangedListener(mPhoneWatcher);
    }

    TextWatcher mPhoneWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String res = s + "";

            // With no ICheckable set, or when it returns false, the text is first reduced to
            // digits and written back. res then holds only digits and still goes through the
            // formatting below.
            if (!isCheck()) {
                // Находим все цифры в строке
                res = "";
                Pattern p = Pattern.compile("[0-9]+");
                Matcher m = p.matcher(s + "");
                while (m.find()) {
                    res += m.group(0);
                }
                // Оставляем в поле только цифры
                setTextToNumber(res, res.length());
            }

            // Counts as a deletion only when exactly one character was replaced after position 0.
            // Any other edit, including multi-character deletes or pastes, goes to the formatting
            // branch.
            if (before == 1 && start > 0) { // Если символ удаляется
                // при удалении убираем завершающий пробел или тире
                if (mPrevText != null && mPrevText.length() > 0 && res.length() > 0 && (res.charAt(res.length() - 1) == ' ' || res.charAt(res.length() - 1) == '-')) {
                    // Dropping the trailing separator means that deleting the digit after a space
                    // or dash removes that separator too: "+c 123 4" becomes "+c 123".
                    res = res.substring(0, res.length() - 1);
                    setTextToNumber(res, res.length());
                } else if (mPrevText != null && mPrevText.length() > 0 && res.length() > 0 && !(res.charAt(res.length() - 1) == ' ' || res.charAt(res.length() - 1) == '-')) {
                    String n = getFormatPhone(res);
                    if (!TextUtils.isEmpty(n)) {
                        if (n.charAt(n.length() - 1) == ' ' || n.charAt(n.length() - 1) == '-') {
                            n = n.substring(0, res.length() - 1);
                        }
                        // The cursor stays where the character was removed, clamped to the new
                        // length.
                        setTextToNumber(n, Math.min(start, n.length()));
                    }
                }
                // This runs after getFormatPhone, so the raw text replaces the formatted value
                // that method stored.
                mPrevText = res;

            } else { // Если символ добавляется
                String n = getFormatPhone(res);
                // A null result means no country code could be split off, and the text is left as
                // typed.
                if (n != null) {
                    if (n.length() == 2) { // Если после "+" только одна цифра
                        setTextToNumber(n, n.length());
                    } else if (start+1 > n.length()) { // Если курсор за концом строки
                        setTextToNumber(n, n.length());
                    } else if (n.charAt(start) == ' ' || n.charAt(start) == '-') { // Если следующий символ будет пробел или тире
                        setTextToNumber(n, start + 2);
                    } else { // Если все тихо-мирно
                        setTextToNumber(n, start + 1);
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private String getFormatPhone(String res) {

        String n = null;

        //если было нулевое значение вставляем нулевое значение
        if (res.length() == 0 || res.equals("0")) {
            n = "";
        }
        // иначе (то есть значение отлично от нулевого) парсим его
        else {
            // Удаляем тут пробелы
            n = res.replaceAll(" ", "");
            // Удаляем тут тире
            n = n.replaceAll("-", "");
            // Удаляем тут +
            n = n.replaceAll("\\+", "");
            // Удаляем тут нули в начале номера
            while (n.startsWith("0")) {
                n = n.substring(1);
            }
            // Добавляем знак + в начале
            n = "+" + n;

            // If only "+" remains, because the input held only separators and zeros such as "0-0",
            // that lone "+" is returned.
            int length = n.length();
            // Есть хотя бы одна цифра после +
            if (length > 1) {
                n = n.substring(1, length);
                // определяем страну по коду
                CountryCode cc = CountryCode.getCountryCode(n);
                // удаляем телефонный код страны, чтобы посчитать оставшуюся часть номера
                int cut = Math.min(cc.getPhoneCodeLength() - 1, n.length() - 1);
                if (cut != -1) {
                    String codePart = n.substring(0, cut+1);
                    String phonePart = n.substring(cut + 1, n.length());
                    // A valid number has 5 to max digits after the code. disableButton runs first,
                    // so 5 to max-1 digits send false and then true, and more than max digits send
                    // neither.
                    boolean isPhoneNumberValid =
                            phonePart.length() >= getPhoneNumberMinLength(cc) && phonePart.length() <= getPhoneNumberMaxLength(cc);
                    disableButton(cc, phonePart.length());

                    // formatPhoneSecondPart truncates to the country's max length, so any extra
                    // pasted digits are dropped from the text.
                    n = formatFullPhone(codePart, formatPhoneSecondPart(cc, phonePart));
                    if (isPhoneNumberValid) {
                        phoneChanged.onPhoneValidationChanged(true);
                    }
                    mPrevText = n;
                } else {
                    // телефонный код не найден, потому возвращаем null
                    phoneChanged.onPhoneValidationChanged(false);
                    n = null;
                }
            }
        }
        return n;
    }

    private String formatFullPhone(String codePart, String phonePart) {
        // An empty number part gives just "+code", so a code still being typed has no trailing
        // space.
        if (!phonePart.equals("")) {
            return "+" + codePart + " " + phonePart;
        } else {
            return "+" + codePart;
        }
    }

    /**
     * Groups the digits as 3, space, 3, dash, 2, dash, rest, and stops at the country's max
     * length. "1234567890" gives "123 456-78-90"; 12 digits with a max of 12 give "123
     * 456-78-9012".
     */
    private String formatPhoneSecondPart(CountryCode cc, String phonePart) {
        String result = "";
        for (int i = 0; i < phonePart.length(); i++) {
            if (i == 3) {
                result += " ";
            }
            if (i == 6 || i == 8) {
                result += "-";
            }
            result += phonePart.charAt(i);
            if (i == getPhoneNumberMaxLength(cc) - 1) {
                break;
            }
        }
        return result;
    }

    private int getPhoneNumberMinLength(CountryCode cc) {
        // The minimum is 5 digits for every country; cc is not consulted.
        return 5;
    }

    private int getPhoneNumberMaxLength(CountryCode cc) {
        if (cc == null) {
            // A null country falls back to a maximum of 15 digits.
            return 15;
        }
        return cc.getPhoneNumberLength();
    }

    // запрет нажатия кнопки "дальше", если номер телефона короче максимальной длины
    public void disableButton(CountryCode cc, int length) {
        // Only ever reports false; reporting true is left to the validity check in getFormatPhone.
        if (length < getPhoneNumberMaxLength(cc)) {
            phoneChanged.onPhoneValidationChanged(false);
        }
    }

    public CountryCode getCountryCode() {
        // Matches the locale's country code against CountryCode constant names; any country
        // without a constant makes valueOf throw and maps to DEFAULT.
        String country = getResources().getConfiguration().locale.getCountry();
        CountryCode cc;
        try {
            cc = CountryCode.valueOf(country);
        } catch (IllegalArgumentException e) {
            cc = CountryCode.DEFAULT;
        }
        return cc;
    }

    @Override
    public void setOnCheck(ICheckable check) {
        mCheck = check;

    }

    @Override
    public boolean isCheck() {
        // Without an ICheckable this returns false, which makes the watcher strip the text to
        // digits on each change.
        if (mCheck != null) {
            return mCheck.onCheck(this);
        }
        return false;
    }
}
