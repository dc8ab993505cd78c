/*
 * Describes what a binding analysis found for one model and path (attributes, control targets,
 * converters, problems, computed methods, repeat and table options, and command paths) and turns
 * it into a flat string map and back. encode writes a format marker, a count under each list key
 * and indexed entries such as a.0.path into a key-sorted TreeMap. decode reads the same layout,
 * checks each count it reads and requires every indexed field. The shorter constructors chain down
 * to the full one, filling missing fields with empty lists, empty strings or no action handlers.
 */
package de.welredex.fxdesigner.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.IntStream;

public record BindingMetadata(String model, String path, String direction, List<Attribute> attributes,
		List<Target> targets, List<String> diagnostics, List<Converter> converters, List<Problem> problems,
		String controller, String viewModel, List<Computed> computed, List<RepeatOption> collections,
		List<RepeatOption> components, List<RepeatOption> panes, List<RepeatOption> tableCollections,
		List<RepeatOption> tableRows, List<RepeatOption> tableColumns, List<String> commandPaths,
		List<String> commandTargets, Optional<List<String>> actionEventHandlers) {
	/**
	 * Leaves the action handlers absent, so encode writes no actionEvents keys at all; an empty
	 * list that is present still writes a zero count.
	 */
	public BindingMetadata(String model, String path, String direction, List<Attribute> attributes,
			List<Target> targets, List<String> diagnostics, List<Converter> converters, List<Problem> problems,
			String controller, String viewModel, List<Computed> computed, List<RepeatOption> collections,
			List<RepeatOption> components, List<RepeatOption> panes, List<RepeatOption> tableCollections,
			List<RepeatOption> tableRows, List<RepeatOption> tableColumns, List<String> commandPaths,
			List<String> commandTargets) { this(model, path, direction, attributes, targets, diagnostics, converters,
			problems, controller, viewModel, computed, collections, components, panes, tableCollections, tableRows,
			tableColumns, commandPaths, commandTargets, Optional.empty()); }
	/**
	 * Fills in empty command paths and command targets.
	 */
	public BindingMetadata(String model, String path, String direction, List<Attribute> attributes,
			List<Target> targets, List<String> diagnostics, List<Converter> converters, List<Problem> problems,
			String controller, String viewModel, List<Computed> computed, List<RepeatOption> collections,
			List<RepeatOption> components, List<RepeatOption> panes, List<RepeatOption> tableCollections,
			List<RepeatOption> tableRows, List<RepeatOption> tableColumns) { this(model, path, direction, attributes,
			targets, diagnostics, converters, problems, controller, viewModel, computed, collections, components,
			panes, tableCollections, tableRows, tableColumns, List.of(), List.of()); }
	/**
	 * Fills in empty table collections, table rows and table columns.
	 */
	public BindingMetadata(String model, String path, String direction, List<Attribute> attributes,
			List<Target> targets, List<String> diagnostics, List<Converter> converters, List<Problem> problems,
			String controller, String viewModel, List<Computed> computed, List<RepeatOption> collections,
			List<RepeatOption> components, List<RepeatOption> panes) { this(model, path, direction, attributes, targets,
			diagnostics, converters, problems, controller, viewModel, computed, collections, components, panes,
			List.of(), List.of(), List.of()); }
	/**
	 * Fills in empty repeat options for collections, components and panes.
	 */
	public BindingMetadata(String model, String path, String direction, List<Attribute> attributes,
			List<Target> targets, List<String> diagnostics, List<Converter> converters, List<Problem> problems,
			String controller, String viewModel, List<Computed> computed) { this(model, path, direction, attributes,
			targets, diagnostics, converters, problems, controller, viewModel, computed, List.of(), List.of(),
			List.of()); }
	/**
	 * Sets the controller and view model to empty strings and computed to an empty list.
	 */
	public BindingMetadata(String model, String path, String direction, List<Attribute> attributes, List<Target> targets,
			List<String> diagnostics, List<Converter> converters, List<Problem> problems) {
		this(model, path, direction, attributes, targets, diagnostics, converters, problems, "", "", List.of());
	}
	/**
	 * Fills in empty converter and problem lists.
	 */
	public BindingMetadata(String model, String path, String direction, List<Attribute> attributes, List<Target> targets,
			List<String> diagnostics) { this(model, path, direction, attributes, targets, diagnostics, List.of(), List.of()); }
	/**
	 * An attribute with path a, type T and kind k prints as "a : T (k)"; elementType is left out.
	 */
	public record Attribute(String path, String type, String kind, String elementType) {
		@Override public String toString() { return path + " : " + type + " (" + kind + ")"; }
	}
	public record Computed(String method, String returnType, String status, String reason) {
		@Override public String toString() { return method + " : " + returnType + " — " + status + " (" + reason + ")"; }
	}
	public record RepeatOption(String name, String type, String status, String reason) {
		@Override public String toString() { return name + " : " + type + " — " + status + " (" + reason + ")"; }
	}
	public record Target(String control, String property, String type, String status, String reason) {}
	public record Converter(String name, String status, String reason) { @Override public String toString() { return name + " — " + status + ": " + reason; } }
	public record Problem(String control, String property, String severity, String message) {}
	/**
	 * Copies each list so the record stays unchangeable; List.copyOf throws NullPointerException
	 * for a null list or element, and actionEventHandlers must be a non-null Optional.
	 */
	public BindingMetadata { attributes = List.copyOf(attributes); targets = List.copyOf(targets);
		diagnostics = List.copyOf(diagnostics); converters = List.copyOf(converters); problems = List.copyOf(problems);
		computed = List.copyOf(computed); collections = List.copyOf(collections); components = List.copyOf(components);
		panes = List.copyOf(panes); tableCollections = List.copyOf(tableCollections);
		tableRows = List.copyOf(tableRows); tableColumns = List.copyOf(tableColumns);
		commandPaths = List.copyOf(commandPaths); commandTargets = List.copyOf(commandTargets);
		actionEventHandlers = actionEventHandlers.map(List::copyOf);
		// direction must be exactly view, model or both; any other non-null value fails with
		// IllegalArgumentException.
		if (!Set.of("view", "model", "both").contains(direction)) throw new IllegalArgumentException("Invalid direction"); }
	/**
	 * Example: two attributes give attributes=2 with keys a.0.path through a.1.element. Option
	 * lists work the same way: rc holds the count and the entries sit under rc.0.name and so on.
	 */
	public Map<String, String> encode() {
		// Version 5 is the only format decode accepts.
		var m = new TreeMap<String, String>(); m.put("format", "5");
		// actionEvents keys are written only when handlers are present, so decode can tell an
		// absent list from an empty one by whether the key exists.
		actionEventHandlers.ifPresent(names -> encodeStrings(m, "actionEvents", names));
		// Command keys are always written here, yet decode also accepts a map without a commands
		// key and treats both command lists as empty.
		encodeStrings(m, "commands", commandPaths); encodeStrings(m, "commandTargets", commandTargets);
		encodeOptions(m, "rc", collections); encodeOptions(m, "rt", components); encodeOptions(m, "rp", panes);
		encodeOptions(m, "tc", tableCollections); encodeOptions(m, "tr", tableRows); encodeOptions(m, "ta", tableColumns);
		m.put("controller", controller); m.put("viewModel", viewModel); m.put("computed", "" + computed.size());
		m.put("converters", "" + converters.size()); m.put("problems", "" + problems.size());
		m.put("model", model); m.put("path", path); m.put("direction", direction);
		m.put("attributes", "" + attributes.size()); m.put("targets", "" + targets.size());
		m.put("diagnostics", "" + diagnostics.size());
		for (var i = 0; i < attributes.size(); i++) { var a = attributes.get(i); var p = "a." + i + ".";
			m.put(p + "path", a.path); m.put(p + "type", a.type); m.put(p + "kind", a.kind); m.put(p + "element", a.elementType); }
		for (var i = 0; i < targets.size(); i++) { var t = targets.get(i); var p = "t." + i + ".";
			m.put(p + "control", t.control); m.put(p + "property", t.property); m.put(p + "type", t.type);
			m.put(p + "status", t.status); m.put(p + "reason", t.reason); }
		// Diagnostics are plain strings, so each one sits directly under d.<index> with no field
		// suffix.
		for (var i = 0; i < diagnostics.size(); i++) m.put("d." + i, diagnostics.get(i));
		for (var i = 0; i < converters.size(); i++) { var c = converters.get(i); var p = "c." + i + ".";
			m.put(p + "name", c.name()); m.put(p + "status", c.status()); m.put(p + "reason", c.reason()); }
		for (var i = 0; i < problems.size(); i++) { var v = problems.get(i); var p = "v." + i + ".";
			m.put(p + "control", v.control()); m.put(p + "property", v.property()); m.put(p + "severity", v.severity());
			m.put(p + "message", v.message()); }
		for (var i = 0; i < computed.size(); i++) { var c = computed.get(i); var p = "m." + i + ".";
			m.put(p + "method", c.method()); m.put(p + "type", c.returnType()); m.put(p + "status", c.status());
			m.put(p + "reason", c.reason()); }
		return m; }
	/**
	 * Stores the count under the bare key and each value under key.index; for example, commands=2,
	 * commands.0, commands.1.
	 */
	private static void encodeStrings(Map<String, String> fields, String key, List<String> values) {
		fields.put(key, Integer.toString(values.size()));
		for (var i = 0; i < values.size(); i++) fields.put(key + "." + i, values.get(i));
	}
	/**
	 * Reads the count under key and then requires each indexed entry; a count outside 0 to 2048
	 * fails in count.
	 */
	private static List<String> decodeStrings(Map<String, String> fields, String key) {
		return IntStream.range(0, count(fields, key)).mapToObj(i -> field(fields, key + "." + i)).toList();
	}
	/**
	 * Uses the same count-then-index layout as encodeStrings, with four fields per option under
	 * prefix.index.
	 */
	private static void encodeOptions(Map<String, String> m, String prefix, List<RepeatOption> values) {
		m.put(prefix, "" + values.size()); for (var i=0;i<values.size();i++) { var v=values.get(i); var p=prefix+"."+i+".";
			m.put(p+"name", v.name()); m.put(p+"type", v.type()); m.put(p+"status", v.status()); m.put(p+"reason", v.reason()); }
	}
	/**
	 * Reverses encodeOptions; a missing prefix count or a missing option field stops decoding with
	 * a NullPointerException naming the key.
	 */
	private static List<RepeatOption> decodeOptions(Map<String, String> m, String prefix) {
		var result = new ArrayList<RepeatOption>(); for (var i=0;i<count(m,prefix);i++) { var p=prefix+"."+i+".";
			result.add(new RepeatOption(field(m,p+"name"), field(m,p+"type"), field(m,p+"status"), field(m,p+"reason"))); }
		return result;
	}
	/**
	 * Returns the value for key or throws NullPointerException with a message naming the key, so a
	 * partial map fails at its first gap.
	 */
	private static String field(Map<String, String> m, String key) { return Objects.requireNonNull(m.get(key), "Missing " + key); }
	/**
	 * A non-numeric value throws NumberFormatException, and a count outside 0 to 2048 throws
	 * IllegalArgumentException; this caps how many indexed entries decode reads per list.
	 */
	private static int count(Map<String, String> m, String key) {
		var n = Integer.parseInt(field(m, key)); if (n < 0 || n > 2_048) throw new IllegalArgumentException("Invalid metadata count"); return n;
	}
	/**
	 * Rebuilds metadata from the layout encode writes; extra keys are ignored, and the full
	 * constructor runs its direction check again on the result.
	 */
	public static BindingMetadata decode(Map<String, String> m) {
		// Without a commands key, both command lists decode as empty; with it, commandTargets must
		// be present as well.
		var commands = m.containsKey("commands");
		// The format is checked before any list, so an unknown format fails before other fields
		// are read.
		if (!"5".equals(field(m, "format"))) throw new IllegalArgumentException("Unsupported binding metadata");
		var attributes = new ArrayList<Attribute>(); var targets = new ArrayList<Target>(); var diagnostics = new ArrayList<String>();
		for (var i = 0; i < count(m, "attributes"); i++) { var p = "a." + i + "."; attributes.add(new Attribute(field(m, p + "path"), field(m, p + "type"), field(m, p + "kind"), field(m, p + "element"))); }
		for (var i = 0; i < count(m, "targets"); i++) { var p = "t." + i + "."; targets.add(new Target(field(m, p + "control"), field(m, p + "property"), field(m, p + "type"), field(m, p + "status"), field(m, p + "reason"))); }
		for (var i = 0; i < count(m, "diagnostics"); i++) diagnostics.add(field(m, "d." + i));
		var converters = new ArrayList<Converter>(); var problems = new ArrayList<Problem>();
		for (var i = 0; i < count(m, "converters"); i++) { var p = "c." + i + "."; converters.add(new Converter(field(m, p + "name"), field(m, p + "status"), field(m, p + "reason"))); }
		for (var i = 0; i < count(m, "problems"); i++) { var p = "v." + i + "."; problems.add(new Problem(field(m, p + "control"), field(m, p + "property"), field(m, p + "severity"), field(m, p + "message"))); }
		var methods = new ArrayList<Computed>();
		for (var i = 0; i < count(m, "computed"); i++) { var p = "m." + i + "."; methods.add(new Computed(field(m, p + "method"), field(m, p + "type"), field(m, p + "status"), field(m, p + "reason"))); }
		// A present actionEvents key gives Optional.of a list even when its count is zero, which
		// matches what encode writes.
		return new BindingMetadata(field(m,"model"),field(m,"path"),field(m,"direction"), attributes,targets,diagnostics,converters,problems,
				field(m,"controller"),field(m,"viewModel"),methods,
				decodeOptions(m,"rc"),decodeOptions(m,"rt"),decodeOptions(m,"rp"),
				decodeOptions(m,"tc"),decodeOptions(m,"tr"),decodeOptions(m,"ta"),
				commands?decodeStrings(m,"commands"):List.of(),
				commands?decodeStrings(m,"commandTargets"):List.of(),
				m.containsKey("actionEvents")?Optional.of(decodeStrings(m,"actionEvents")):Optional.empty()); }
}
