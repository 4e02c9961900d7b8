package com.alvero.files;

import com.alvero.util.UnexpectedValueException;
import java.awt.event.KeyEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text with an optional mnemonic, written as text{mnemonicChar}.
 */
public final class MnemonicText {
    @NotNull private final String text;
    @Nullable private final IntPair mnemonic;

    /**
     * @param text text without the mnemonic suffix
     * @param mnemonic key code and index of the mnemonic character, or null
     */
    public MnemonicText(@NotNull String text, @Nullable IntPair mnemonic) {
        this.text = text;
        this.mnemonic = mnemonic;
    }

    /**
     * Parses text with an optional trailing {mnemonicChar}.
     */
    @NotNull
    public static MnemonicText parse(@NotNull String textAndMnemonic) {
        if (!textAndMnemonic.endsWith("}"))
            return new MnemonicText(textAndMnemonic, null);

        // lastIndexOf so that braces earlier in the text remain part of the text.
        int p = textAndMnemonic.lastIndexOf("{");
        if (p < 0) throw new UnexpectedValueException("Cannot parse; textAndMnemonic=" + textAndMnemonic);
        String text = textAndMnemonic.substring(0, p);
        String mnemonic = textAndMnemonic.substring(p + 1, textAndMnemonic.length() - 1);
        int n = mnemonic.length();
        IntPair mnemonic2;
        if (n == 1) {
            // Find position of mnemonic
            int i = text.indexOf(mnemonic.charAt(0));
            if (i < 0) throw new UnexpectedValueException("Cannot find mnemonic; textAndMnemonic=" + textAndMnemonic);
            int c2 = KeyEvent.getExtendedKeyCodeForChar(text.charAt(i));
            // On Mac the mnemonic is validated but dropped.
            mnemonic2 = !OsType.getCurrent().isMac() ? new IntPair(c2, i) : null;
        } else if (n == 0) {
            mnemonic2 = null;
        } else throw new UnexpectedValueException("Wrong mnemonic; textAndMnemonic=" + textAndMnemonic);
        return new MnemonicText(text, mnemonic2);
    }

    @NotNull
    public String getText() {
        return this.text;
    }

    @Nullable
    public IntPair getMnemonic() {
        return this.mnemonic;
    }
}
