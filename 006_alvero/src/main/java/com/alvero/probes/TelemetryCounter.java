/*
 * Registers a counter with the agent, then adds a type-specific definition keyed by the returned
 * ID. The counter gets the same ID again whenever values are pushed.
 */
package com.alvero.probes;

import com.alvero.asserts.NotNull;
import com.alvero.asserts.Nullable;
import com.alvero.runtime.AgentNatives;

/**
 * Registers a {@link Counter} with the agent and passes its values on.
 */
public final class TelemetryCounter {
  @NotNull private final Counter myCounter;

  private final int myDefinitionId;

  public TelemetryCounter(@NotNull Counter counter, @Nullable String probeClass) {
    myCounter = counter;
    myDefinitionId = AgentNatives.registerTelemetryCounter(counter.getGuid(), counter.getPath(), counter.getTags());
    
    // Only the first matching type gets a definition, and a counter of none of these types gets no
    // extra definition. A ResourceCounter has probeClass stored before its definition is set.
    if (counter instanceof AbsoluteValueCounter) {
      AbsoluteValueCounter absolute = (AbsoluteValueCounter)counter;
      AgentNatives.setAbsoluteCounterDefinition(myDefinitionId, absolute.getUnit().myProtobufValue, absolute.getType().myProtobufValue);
    }
    else if (counter instanceof MemoryPoolCounter) {
      MemoryPoolCounter poolCounter = (MemoryPoolCounter)counter;
      AgentNatives.setMemoryPoolDefinition(myDefinitionId, poolCounter.getPoolName(), poolCounter.isHeap());
    }
    else if (counter instanceof CallCounter) {
      AgentNatives.setCallCounterDefinition(myDefinitionId);
    }
    else if (counter instanceof ResourceCounter) {
      ((ResourceCounter)counter).myProbeClass = probeClass;
      AgentNatives.setResourceCounterDefinition(myDefinitionId);
    }
  }

  public void setValuesAndResetMinMax() {
    myCounter.setValueAndResetMinMax(myDefinitionId);
  }
}
