/*
 * Holds one profiling session's choices and round-trips them through a Java properties XML string.
 * The constructor parses the XML and falls back to a default for each key it lacks. toXml writes
 * every field back under the same keys, so the two must stay in step whenever a field is added.
 * Advanced options are a comma-separated agent option string that is normalized when set.
 */
package com.alvero.agentconfig2;

import com.alvero.checks.NotNull;
import com.alvero.checks.Nullable;
import com.alvero.util.Architecture;
import com.alvero.files.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

public final class ProfilerSettings {
	@NotNull
	public AllocationMode allocation;
	@NotNull
	public CpuMode cpu;
	@NotNull
	public ExceptionMode exceptions;
	@NotNull
	public JfrMode jfr;
	@NotNull
	public MonitorMode monitor;
	@NotNull
	public TelemetryChoice telemetry;
	@NotNull
	public ThreadChoice thread;
	@NotNull
	public TimeChoice time;
	/**
	 * UNKNOWN means no forced architecture, and it is never written to XML.
	 */
	@NotNull
	public Architecture forceArch = Architecture.UNKNOWN;

	/**
	 * Default used when the XML has no advanced-options key.
	 */
	@NotNull
	private String advancedOptions = "on_exit=snapshot";
	public boolean launchUi = true;

	/**
	 * Property keys shared by the constructor and toXml; renaming one makes previously saved
	 * values unreadable.
	 */
	private static final String allocKey = "alloc";
	private static final String cpuKey = "cpu";
	private static final String exceptionsKey = "exceptions";
	private static final String jfrKey = "jfr";
	private static final String monitorKey = "monitor";
	private static final String telemetryKey = "telemetry";
	private static final String threadKey = "thread";
	private static final String timeKey = "time";
	private static final String launchUiKey = "launch-ui";
	private static final String forceArchKey = "force-arch";
	private static final String advancedOptionsKey = "advanced-options";

	public ProfilerSettings() {
		this(null);
	}

	public ProfilerSettings(@Nullable String xml) {
		Properties properties = new Properties();
		// A null xml yields all defaults. A parse failure is logged and construction continues,
		// with defaults for any keys not read.
		if (xml != null) {
			try (ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
				properties.loadFromXML(stream);
			} catch (IOException e) {
				PluginLog.logException(e);
			}
		}
		allocation = readEnum(properties, allocKey, AllocationMode.OFF);
		cpu = readEnum(properties, cpuKey, CpuMode.SAMPLING);
		exceptions = readEnum(properties, exceptionsKey, ExceptionMode.ON);
		jfr = readEnum(properties, jfrKey, JfrMode.OFF);
		monitor = readEnum(properties, monitorKey, MonitorMode.OFF);
		telemetry = readEnum(properties, telemetryKey, TelemetryChoice.ON);
		thread = readEnum(properties, threadKey, ThreadChoice.FULL);
		time = readEnum(properties, timeKey, TimeChoice.WALL);

		String propertyLaunchUi = properties.getProperty(launchUiKey);
		if (propertyLaunchUi != null) {
			// Any present value other than exactly "true" turns launching the UI off.
			launchUi = "true".equals(propertyLaunchUi);
		}
		String propertyForceArch = properties.getProperty(forceArchKey);
		if (propertyForceArch != null) {
			forceArch = Architecture.fromName(propertyForceArch);
		}
		String propertyAdvancedOptions = properties.getProperty(advancedOptionsKey);
		if (propertyAdvancedOptions != null) {
			advancedOptions = propertyAdvancedOptions;
		}
	}

	/**
	 * Matches the stored string against each constant's toString, not its name, so for MonitorMode
	 * "On" maps to ON. A missing or unmatched value returns the default.
	 */
	@NotNull
	private <T extends Enum<T>> T readEnum(@NotNull Properties properties,
										   @NotNull String key,
										   @NotNull T defaultValue) {
		String value = properties.getProperty(key);
		@SuppressWarnings("unchecked")
		T[] enumConstants = (T[]) defaultValue.getDeclaringClass().getEnumConstants();
		for (T v : enumConstants) {
			if (Objects.equals(value, v.toString())) {
				return v;
			}
		}
		return defaultValue;
	}

	@NotNull
	public String getAdvancedOptions() {
		return advancedOptions;
	}

	/**
	 * Trims each comma-separated part before rejoining, so spaces around each part are dropped
	 * from the stored string.
	 */
	public void setAdvancedOptions(@NotNull String options) {
		StringBuilder builder = new StringBuilder();
		for (String part : options.split(",")) {
			StringUtils.appendWithComma(builder, (CharSequence) part.trim());
		}
		advancedOptions = builder.toString();
	}

	/**
	 * Adds a 10000 delay option unless some "delay=" is already present, so the default
	 * "on_exit=snapshot" becomes "on_exit=snapshot,delay=10000".
	 */
	public void ensureDelay() {
		String current = getAdvancedOptions();
		if (!current.contains("delay=")) {
			setAdvancedOptions(current + ",delay=10000");
		}
	}

	@NotNull
	public String toXml() {
		Properties properties = new Properties();
		properties.setProperty(allocKey, allocation.toString());
		properties.setProperty(cpuKey, cpu.toString());
		properties.setProperty(exceptionsKey, exceptions.toString());
		properties.setProperty(jfrKey, jfr.toString());
		properties.setProperty(monitorKey, monitor.toString());
		properties.setProperty(telemetryKey, telemetry.toString());
		properties.setProperty(threadKey, thread.toString());
		properties.setProperty(timeKey, time.toString());
		properties.setProperty(launchUiKey, Boolean.toString(launchUi));
		if (Architecture.UNKNOWN != forceArch) {
			properties.setProperty(forceArchKey, forceArch.getName());
		}
		properties.setProperty(advancedOptionsKey, advancedOptions);

		// storeToXML writes UTF-8 and the bytes are decoded with the same charset; an IOException
		// is rethrown unchecked.
		try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
			properties.storeToXML(stream, null, StandardCharsets.UTF_8);
			return stream.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
