/*
 * Connects typed field access to the agent's native layer: each override hands the field lookup,
 * object reads and writes, and primitive reads to the matching AgentNatives call, passing the
 * field ID plus the class and instance it was given. Primitive values travel as a long together
 * with the field's type signature character.
 */
package com.alvero.runtime;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.util.JniFieldBase;

@SuppressWarnings({"JniMissingFunction"})
public final class JniField<T> extends JniFieldBase<T> {

  public JniField(@NotNull Class<? extends T> declaringClass, @NotNull String shortName) throws Exception {
    super(declaringClass, shortName);
  }

  @Override
  protected long getFieldId(@NotNull Class<?> declaringClass, @NotNull String shortName, @NotNull String signature,
      boolean isStatic) throws Throwable {
    return AgentNatives.getFieldId(declaringClass, shortName, signature, isStatic);
  }

  @Override
  @Nullable
  protected Object getFieldObjectValueImpl(@Nullable Class<? extends T> declaringClass, @Nullable T self, long fieldID)
      throws Exception {
    return AgentNatives.getFieldObjectValue(declaringClass, self, fieldID);
  }

  @Override
  protected void setFieldObjectValueImpl(@Nullable Class<? extends T> declaringClass, @Nullable T self, long fieldID,
      @Nullable Object value) throws Exception {
    AgentNatives.setFieldObjectValue(declaringClass, self, fieldID, value);
  }

  @Override
  protected long getFieldPrimValueImpl(@Nullable Class<? extends T> declaringClass, @Nullable T self, long fieldID,
      int fieldTypeSigChar) throws Exception {
    return AgentNatives.getFieldPrimValue(declaringClass, self, fieldID, fieldTypeSigChar);
  }

  @Override
  protected void setFieldPrimValueImpl(@Nullable Class<? extends T> declaringClass, @Nullable T self, long fieldID,
      int fieldTypeSigChar, long value) throws Exception {
    // Primitive writes always fail here, so through this class only object fields can be written.
    throw new Exception("Unsupported in agent");
  }
}
