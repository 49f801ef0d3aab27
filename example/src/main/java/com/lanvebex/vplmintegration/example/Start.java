package com.lanvebex.vplmintegration.example;

import com.calnera.vplmintegration.engine.MDCollabSynchronizeEngineFactory;
import com.calnera.vplmintegration.engine.MdCollabSynchronizeEngine;
import com.calnera.vplmintegration.util.VPLMIntegSynchronizationHistory;
import com.lanvebex.vplmintegration.sdk.enovia.VPLMBusConnection;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.db.Mql;
import matrix.db.Store;

/**
 * The start: plays the host platform's part. It loads the stand-in schema, the project's settings and the data file
 * named on the command line, then runs the file's lines in order:
 * <ul>
 * <li>{@code context USER ROLE}: opens a new context for that user and security context;</li>
 * <li>{@code let NAME COMMAND}: keeps the trimmed result of a command, used later as {@code @NAME};</li>
 * <li>{@code run JOB ARGS...}: calls the job's entry point in the project as the platform does, and prints its result;</li>
 * <li>any other line is a command of the stand-in's language; the result of a {@code print} line is printed.</li>
 * </ul>
 */
public final class Start {

	private final Map<String, String> variables = new HashMap<>();
	private Context context = new Context("creator", "ctx::VPLMAdmin.Company Name.Common Space");

	/** A new database with the stand-in schema and the project's settings. */
	public Start() throws Exception {
		Store.db().reset();
		load("schema.mql");
		load("vplminteg-settings.mql");
	}

	public Context getContext() {
		return context;
	}

	public static void main(String[] args) throws Exception {
		Start start = new Start();
		for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
			start.line(line.trim());
		}
	}

	private void load(String resource) throws Exception {
		try (InputStream in = Start.class.getClassLoader().getResourceAsStream(resource)) {
			Mql.script(context, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Runs one line of a data file; an error is printed and the next line runs. */
	public void line(String line) {
		if (line.isEmpty() || line.startsWith("#")) {
			return;
		}
		for (Map.Entry<String, String> variable : variables.entrySet()) {
			line = line.replace("@" + variable.getKey(), variable.getValue());
		}
		String[] words = line.split("\\s+");
		try {
			if (words[0].equals("context")) {
				context = new Context(words[1], line.substring(line.indexOf(words[2], words[0].length() + words[1].length() + 1)));
			} else if (words[0].equals("let")) {
				variables.put(words[1], Mql.run(context, line.substring(line.indexOf(words[2], 4 + words[1].length()))).trim());
			} else if (words[0].equals("run")) {
				System.out.println(words[1] + ": " + run(words[1], Arrays.copyOfRange(words, 2, words.length)));
			} else {
				String result = Mql.run(context, line);
				if (words[0].equals("print")) {
					System.out.println(result);
				}
			}
		} catch (Exception e) {
			System.out.println("error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
		}
	}

	/** Calls a job's entry point as the platform does. */
	public Object run(String job, String... args) throws Exception {
		switch (job) {
			case "sync": { // SOURCE (VPLM | MATRIX_API) SYNC_AND_TRANSFER SYNC_DEPTH ID...
				Map<String, Object> parameters = new Hashtable<>();
				parameters.put("SYNC_AND_TRANSFER", args[1]);
				parameters.put("SYNC_DEPTH", args[2]);
				parameters.put("vplmContext", context.getRole());
				parameters.put("IDLIST", new ArrayList<>(List.of(args).subList(3, args.length)));
				MdCollabSynchronizeEngine engine = MDCollabSynchronizeEngineFactory.getSynchronizerEngine(context, args[0]);
				engine.initialize(context, JPO.packArgs(parameters));
				engine.execute(context);
				return engine.finalizeSync(context);
			}
			case "syncHistory": { // MAPPING_CONNECTION_ID
				VPLMBusConnection connection = new VPLMBusConnection(context, args[0]);
				VPLMIntegSynchronizationHistory.addSynchronizeHistoryToMappingRel(context, connection);
				return new VPLMIntegSynchronizationHistory(context, connection).getLastSynchronizeTime(context);
			}
			default:
				throw new IllegalArgumentException("unknown job " + job);
		}
	}
}
