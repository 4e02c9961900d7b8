/*
 * Formats the current date and time with a SimpleDateFormat pattern chosen once, when the instance
 * is built.
 */
package com.alvero.probes.triggers.macros;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;

final class DateTimeMacroImpl implements MacroImpl {
  private final SimpleDateFormat myDateFormat;

  public DateTimeMacroImpl(String option) {
    // An empty option uses yyyy-MM-dd HH:mm:ss. A null option throws NullPointerException at
    // isEmpty, and an invalid pattern makes SimpleDateFormat throw IllegalArgumentException.
    myDateFormat = new SimpleDateFormat(option.isEmpty() ? DateTimeMacro.DEFAULT_FORMAT : option);
  }

  @Override
  public void expand(@NotNull Writer writer, @Nullable Object thisObject, @Nullable Class<?> clazz, @Nullable String method, @Nullable String methodSignature, @Nullable String javaExceptionName, @Nullable Object[] args, @Nullable Object result, @Nullable Throwable thrownException) {
    if (writer == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    // A new Date is taken at each call, and the same format instance is reused for all calls on
    // this object.
    writer.write(myDateFormat.format(new Date()));
  }
}
