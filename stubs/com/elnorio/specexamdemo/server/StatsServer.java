/*
 * Small working replacement for the app's stats server (not at hand): "send" stores the test a
 * user sends with the name given; "get" answers the rows of stat 0..4 computed from the tests
 * sent, the last row being the header: title, subtitle, type and, for type 0 (users), the
 * caller's place; type 0 rows are name, subtitle, figure, type 1 rows (questions) category,
 * question id, figure.
 */
package com.elnorio.specexamdemo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StatsServer extends RpcServer {
	private static final int ROWS = 20;

	private static class Sent {
		String account, name;
		JsonObject test;
	}

	private final List<Sent> sent = new ArrayList<Sent>();

	public StatsServer(int port) {
		super(port);
	}

	@Override
	protected Object handle(String method, JsonObject params, String account, String file) {
		if (method.equals("send")) {
			Sent s = new Sent();
			s.name = params.get("name").getAsString();
			s.account = account != null ? account : s.name;
			s.test = params.getAsJsonObject("test");
			sent.add(s);
			return sent.size();
		}
		if (!method.equals("get")) throw new IllegalArgumentException("Metodo sconosciuto: " + method);
		switch (params.get("stat").getAsInt()) {
			case 0: return users(account, "Migliori simulazioni", "Il punteggio più alto di ogni utente", true, false);
			case 1: return questions("Domande più lasciate", "Lasciate senza risposta più spesso", true);
			case 2: return users(account, "Più test inviati", "Gli utenti che hanno inviato più test", false, false);
			case 3: return users(account, "Media delle simulazioni", "Il punteggio medio di ogni utente", true, true);
			case 4: return questions("Domande più proposte", "Proposte più spesso nei test", false);
			default: throw new IllegalArgumentException("Statistica sconosciuta");
		}
	}

	private static boolean simulation(JsonObject t) { return t.get("type").getAsInt() == 0; }

	private static double score(JsonObject t) { return t.get("correct").getAsInt() - 0.25 * t.get("errors").getAsInt(); }

	/** Type 0: one row a user, by best or mean simulation score, or by tests sent. */
	private List<String[]> users(String me, String title, String subtitle, boolean scores, boolean mean) {
		Map<String, String> names = new HashMap<String, String>();
		Map<String, List<Double>> values = new LinkedHashMap<String, List<Double>>();
		for (Sent s : sent) {
			if (scores && !simulation(s.test)) continue;
			names.put(s.account, s.name);
			if (!values.containsKey(s.account)) values.put(s.account, new ArrayList<Double>());
			values.get(s.account).add(scores ? score(s.test) : 1);
		}
		Map<String, Double> figure = new HashMap<String, Double>();
		for (Map.Entry<String, List<Double>> e : values.entrySet()) {
			double v = mean || !scores ? 0 : Double.NEGATIVE_INFINITY;
			for (double d : e.getValue()) v = scores && !mean ? Math.max(v, d) : v + d;
			figure.put(e.getKey(), mean ? v / e.getValue().size() : v);
		}
		List<String> ranked = new ArrayList<String>(figure.keySet());
		ranked.sort(Comparator.comparing(figure::get).reversed());
		List<String[]> rows = new ArrayList<String[]>();
		for (String a : ranked.subList(0, Math.min(ROWS, ranked.size())))
			rows.add(new String[] { names.get(a), (scores ? "Simulazioni: " : "Test: ") + values.get(a).size(), format(figure.get(a)) });
		rows.add(new String[] { title, subtitle, "0", "" + (ranked.indexOf(me) + 1) });
		return rows;
	}

	/** Type 1: one row a question, by how often it was left or asked. */
	private List<String[]> questions(String title, String subtitle, boolean left) {
		Map<String, Integer> count = new HashMap<String, Integer>();
		for (Sent s : sent) {
			JsonObject t = s.test;
			JsonArray cats = t.getAsJsonArray("categories"), ids = t.getAsJsonArray("ids"), ans = t.getAsJsonArray("ans");
			boolean range = t.get("type").getAsInt() == 1;
			int size = range ? t.get("to").getAsInt() - t.get("from").getAsInt() + 1 : ids.size();
			for (int i = 0; i < size; i++) {
				if (left && (ans == null || i >= ans.size() || ans.get(i).getAsInt() != -1)) continue;
				String q = (range ? cats.get(0).getAsInt() : cats.get(i).getAsInt()) + "," + (range ? t.get("from").getAsInt() + i : ids.get(i).getAsInt());
				count.merge(q, 1, Integer::sum);
			}
		}
		List<String> ranked = new ArrayList<String>(count.keySet());
		ranked.sort(Comparator.comparing(count::get).reversed());
		List<String[]> rows = new ArrayList<String[]>();
		for (String q : ranked.subList(0, Math.min(ROWS, ranked.size()))) {
			String[] key = q.split(",");
			rows.add(new String[] { key[0], key[1], (left ? "Lasciata " : "Proposta ") + count.get(q) + " volte" });
		}
		rows.add(new String[] { title, subtitle, "1" });
		return rows;
	}

	private static String format(double d) {
		return d == Math.rint(d) ? "" + (long) d : String.format(java.util.Locale.ROOT, "%.2f", d);
	}
}
