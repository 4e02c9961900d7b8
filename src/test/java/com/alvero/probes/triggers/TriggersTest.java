/*
 * Covers two parts of the triggers code. It parses a trigger text with the agent's listener
 * factory, checks the parsed fields and checks that serializing stays stable through a parse. It
 * also expands MacroProcessor templates into a Writer that collects text and marks each message
 * end with '|'.
 */
package com.alvero.probes.triggers;

import com.alvero.probes.triggers.actions.ActionImpl;
import com.alvero.probes.triggers.actions.PrintMessageActionImpl;
import com.alvero.probes.triggers.macros.MacroProcessor;
import com.alvero.probes.triggers.macros.Writer;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The trigger text that setTriggers and getTriggers exchange, and the macros of print-message actions. */
class TriggersTest {
    final TriggerListenerTypeFactoryYjpAgent factory = new TriggerListenerTypeFactoryYjpAgent();

    @Test
    void triggerTextReadsBackAsWritten() {
        // The unknown action, the unknown listener and the PrintMessage nested under it are
        // dropped, leaving the timer and the exit listener. In the message, \s is a space, \\ a
        // backslash and \n a newline.
        List<TriggerListener<ActionImpl>> listeners = factory.deserialize("# a comment\n"
            + "TimerListener delay=5m maxTriggerCount=2\n"
            + "  PrintMessage message=a\\sb\\\\c\\nd output=stderr\n"
            + "  NoSuchAction\n"
            + "NoSuchListener\n"
            + "  PrintMessage\n"
            + "JvmExitListener\n");
        assertEquals(2, listeners.size());
        TimerListenerImpl timer = (TimerListenerImpl) listeners.get(0);
        // 5m is 5 × 60 × 1000 = 300000 ms.
        assertEquals(300000, timer.myDelay.getMilliseconds());
        assertEquals(2, timer.myMaxTriggerCount);
        assertEquals(1, timer.getActions().size());
        assertEquals("a b\\c\nd", ((PrintMessageActionImpl) timer.getActions().get(0)).myMessage);

        String text = Serialization.serializeListeners(listeners);
        // Serializing, parsing the text back and serializing again must give the same text.
        assertEquals(text, Serialization.serializeListeners(factory.deserialize(text)));
        // The action line is indented two spaces under its listener, with its message escaped
        // again.
        assertEquals("  PrintMessage message=a\\sb\\\\c\\nd output=stderr", text.split("\n")[1]);

        // An unknown time unit makes parsing throw instead of dropping the line.
        assertThrows(RuntimeException.class, () -> factory.deserialize("TimerListener delay=5x\n"));
    }

    @Test
    void macrosExpandInTheMethodContextAndUnknownOnesStayText() {
        StringBuilder out = new StringBuilder();
        Writer writer = new Writer() {
            @Override
            public void write(String str) {
                out.append(str);
            }

            @Override
            public void endMessage() {
                out.append('|');
            }
        };
        // The arguments give class String, method valueOf, parameter types "int", parameters {42}
        // and return value "42". ${PARAMS} becomes the value indented four spaces, while ${NOPE}
        // and {x} stay as written.
        new MacroProcessor("${CLASS}.${METHOD}(${PARAM_TYPES}) = ${RETURN_VALUE} ${NOPE} {x}\n${PARAMS}")
            .expandMacros(writer, null, String.class, "valueOf", "(I)Ljava/lang/String;", "int", new Object[]{42}, "42", null);
        assertEquals("java.lang.String.valueOf(int) = 42 ${NOPE} {x}\n    42\n|", out.toString());

        out.setLength(0);
        // With no method context, the method macro writes a message naming its implementation
        // class.
        new MacroProcessor("${METHOD}").expandMacros(writer, null, null, null, null, null, null, null, null);
        assertEquals("<macro com.alvero.probes.triggers.macros.MethodNameMacroImpl is undefined outside method call>|", out.toString());
    }
}
