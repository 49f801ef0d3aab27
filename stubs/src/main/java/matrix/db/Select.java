// Stand-in for the host PLM platform API: evaluates select expressions and where clauses on the in-memory data.
package matrix.db;

import java.util.*;
import java.util.function.Function;

public final class Select {
    private Select() { }

    /** A type, policy or project reached by a select (type.kindof[...], policy.property[...], project.name). */
    private record Ref(String kind, String name) { }

    /** A file of an object: {format, name[, checksum]}. */
    private record FileRef(String[] f) { }

    /** All values of one select expression on an element. */
    public static List<String> values(Context ctx, Store.Elem e, String select) {
        List<String> out = new ArrayList<>();
        if (e == null || select == null) return out;
        List<String> steps = steps(select.trim());
        List<Object> nodes = new ArrayList<>(List.of(e));
        for (int i = 0; i < steps.size() && !nodes.isEmpty(); i++) {
            boolean last = i == steps.size() - 1;
            List<Object> next = new ArrayList<>();
            for (Object n : nodes) next.addAll(step(n, steps.get(i), last));
            nodes = next;
        }
        for (Object n : nodes) out.add(text(n));
        return out;
    }

    /** The first value of the select, or "". */
    public static String value(Context ctx, Store.Elem e, String select) {
        List<String> l = values(ctx, e, select);
        return l.isEmpty() ? "" : l.get(0);
    }

    /** True when the where clause holds on the element (an empty clause always holds). */
    public static boolean matches(Context ctx, Store.Elem e, String where) {
        return matches(where, s -> values(ctx, e, s));
    }

    /** Where clause over any values: the resolver gives the values of a select. */
    public static boolean matches(String where, Function<String, List<String>> resolver) {
        if (where == null || where.isBlank()) return true;
        Where w = new Where(where, resolver);
        boolean r = w.or();
        if (w.pos < w.toks.size()) throw new IllegalArgumentException("bad where clause: " + where);
        return r;
    }

    // ---------------------------------------------------------------- selects

    /** Splits a select at the dots outside brackets. */
    static List<String> steps(String s) {
        List<String> l = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '[') depth++;
            else if (c == ']') depth--;
            else if (c == '.' && depth == 0) { l.add(s.substring(start, i)); start = i + 1; }
        }
        l.add(s.substring(start));
        return l;
    }

    private static String text(Object n) {
        if (n instanceof Store.Elem) return ((Store.Elem) n).id;
        if (n instanceof Ref) return ((Ref) n).name;
        if (n instanceof FileRef) return ((FileRef) n).f[1];
        return String.valueOf(n);
    }

    private static String bool(boolean b) { return b ? "TRUE" : "FALSE"; }

    private static List<Object> one(Object o) {
        List<Object> l = new ArrayList<>();
        if (o != null) l.add(o);
        return l;
    }

    /** Applies one step of a select to a node. */
    private static List<Object> step(Object n, String step, boolean last) {
        String key = step, arg = null;
        int b = step.indexOf('[');
        if (b > 0 && step.endsWith("]")) { key = step.substring(0, b); arg = step.substring(b + 1, step.length() - 1); }
        key = key.trim().toLowerCase(Locale.ROOT);
        Store db = Store.db();
        if (n instanceof Ref) return refStep((Ref) n, key, arg);
        if (n instanceof FileRef) {
            String[] f = ((FileRef) n).f;
            switch (key) {
                case "file": return one(last ? f[1] : n);
                case "name": return one(f[1]);
                case "checksum": return one(f.length > 2 ? f[2] : "");
                case "format": return one(f[0]);
                default: return List.of();
            }
        }
        if (!(n instanceof Store.Elem)) return key.equals("value") ? one(n) : List.of();
        Store.Elem e = (Store.Elem) n;
        Store.Obj o = e instanceof Store.Obj ? (Store.Obj) e : null;
        Store.Conn c = e instanceof Store.Conn ? (Store.Conn) e : null;
        switch (key) {
            case "id": return one(e.id);
            case "physicalid": return one(e.physicalid);
            case "logicalid": return one(e.logicalid != null ? e.logicalid : e.physicalid);
            case "type": return last && arg == null ? one(e.type) : one(new Ref("type", e.type));
            case "name": return one(o != null ? o.name : e.type);
            case "revision": return one(o != null ? o.revision : "");
            case "current": return one(o != null ? o.current : "");
            case "policy": return o == null ? List.of() : one(new Ref("policy", o.policy));
            case "vault": return one(o != null ? o.vault : "");
            case "description": return one(o != null ? o.description : "");
            case "owner": return one(e.owner);
            case "project": return one(new Ref("project", e.project));
            case "organization": return one(e.organization);
            case "originated": return one(Store.formatDate(e.originated));
            case "modified": return one(Store.formatDate(e.modified));
            case "exists": return one("TRUE");
            case "locked": return one(o != null && o.locked ? "TRUE" : "FALSE");
            case "history": return new ArrayList<>(e.history);
            case "attribute": {
                if (arg == null) return new ArrayList<>(e.attrs.keySet());
                String v = attr(e, arg);
                return v == null ? List.of() : one(v);
            }
            case "value": return List.of();
            case "interface": {
                if (arg == null) return new ArrayList<>(e.interfaces);
                return one(bool(e.interfaces.contains(arg)));
            }
            case "format": {
                if (o == null) return List.of();
                List<Object> l = new ArrayList<>();
                for (String[] f : o.files) if (arg == null || arg.equals(f[0])) l.add(new FileRef(f));
                if (last) { List<Object> names = new ArrayList<>(); for (Object f : l) names.add(((FileRef) f).f[0]); return names; }
                return l;
            }
            case "from": case "to": {
                if (c != null && arg == null) return one(db.find(key.equals("from") ? c.from : c.to));
                return rels(e, key.equals("from"), arg, last);
            }
            case "frommid": case "tomid": return rels(e, key.equals("frommid"), arg, last);
            case "fromrel": return c == null ? List.of() : one(db.conn(c.from));
            case "torel": return c == null ? List.of() : one(db.conn(c.to));
            case "relationship": return rels(e, true, arg, last);
            default: break;
        }
        if (o == null) return List.of();
        List<Store.Obj> fam = db.revisions(o);
        int at = fam.indexOf(o);
        switch (key) {
            case "revisions": {
                List<Object> l = new ArrayList<>();
                for (Store.Obj r : fam) if (arg == null || arg.equals(r.revision)) l.add(last ? r.revision : r);
                return l;
            }
            case "next": return revNode(at + 1 < fam.size() ? fam.get(at + 1) : null, last);
            case "previous": return revNode(at > 0 ? fam.get(at - 1) : null, last);
            case "first": return revNode(fam.isEmpty() ? null : fam.get(0), last);
            case "last": return revNode(fam.isEmpty() ? null : fam.get(fam.size() - 1), last);
            case "revindex": return one(String.valueOf(o.revIndex));
            case "versionid": return one(versionId(o));
            case "majorid": return one(majorId(o));
            case "majororder": return one(String.valueOf(orders(o)[0]));
            case "minororder": return one(String.valueOf(orders(o)[1]));
            case "isbestsofar": {
                for (Store.Obj r : fam)
                    if (r != o && majorId(r).equals(majorId(o)) && orders(r)[1] > orders(o)[1]) return one("FALSE");
                return one("TRUE");
            }
            case "nextminor": case "previousminor": {
                Store.Obj best = null;
                int mine = orders(o)[1];
                for (Store.Obj r : fam) {
                    if (r == o || !majorId(r).equals(majorId(o))) continue;
                    int m = orders(r)[1];
                    if (key.equals("nextminor") ? m > mine && (best == null || m < orders(best)[1])
                            : m < mine && (best == null || m > orders(best)[1])) best = r;
                }
                return best == null ? List.of() : one(best);
            }
            default: return List.of();
        }
    }

    private static List<Object> revNode(Store.Obj r, boolean last) {
        if (r == null) return List.of();
        return one(last ? r.revision : r);
    }

    private static List<Object> refStep(Ref r, String key, String arg) {
        Store db = Store.db();
        switch (key) {
            case "name": return one(r.name);
            case "kindof": {
                if (arg == null) return new ArrayList<>(db.ancestry(r.name));
                for (String t : arg.split(",")) if (db.isKindOf(r.name, t.trim())) return one("TRUE");
                return one("FALSE");
            }
            case "property": {
                Map<String, String> props = null;
                if (r.kind.equals("policy")) { Store.PolicyDef p = db.policies.get(r.name); if (p != null) props = p.properties; }
                else if (r.kind.equals("type")) { Store.SchemaType t = db.type(r.name); if (t != null) props = t.properties; }
                else { Store.UserDef u = db.users.get(r.name); if (u != null) props = u.properties; }
                if (props == null || arg == null || !props.containsKey(arg)) return List.of();
                return one(new Ref("value", props.get(arg)));
            }
            case "value": return r.kind.equals("value") ? one(r.name) : List.of();
            case "maturity": {
                Store.UserDef u = db.users.get(r.name);
                return u == null ? List.of() : one(u.properties.getOrDefault("maturity", ""));
            }
            default: return List.of();
        }
    }

    /** Attribute value, also found under the other spelling of a VPM attribute (VPLMatt/T/A or T.A). */
    static String attr(Store.Elem e, String name) {
        String v = e.attrs.get(name);
        if (v != null) return v;
        if (name.startsWith("VPLMatt/")) {
            String[] p = name.split("/");
            if (p.length == 3) return e.attrs.get(p[1] + "." + p[2]);
        } else {
            int dot = name.lastIndexOf('.');
            if (dot > 0) return e.attrs.get("VPLMatt/" + name.substring(0, dot) + "/" + name.substring(dot + 1));
        }
        return null;
    }

    /** Connections of an element by relationship (arg "R1,R2" or "R|where" or "*"); alone, whether one exists. */
    private static List<Object> rels(Store.Elem e, boolean out, String arg, boolean last) {
        Store db = Store.db();
        String filter = null, types = arg;
        if (arg != null && arg.indexOf('|') >= 0) {
            types = arg.substring(0, arg.indexOf('|'));
            filter = arg.substring(arg.indexOf('|') + 1);
        }
        List<Object> l = new ArrayList<>();
        for (Store.Conn c : db.connections(e.id, out)) {
            if (!relMatches(c.type, types)) continue;
            if (filter != null && !matches(null, c, filter)) continue;
            l.add(c);
        }
        if (last) return one(l.isEmpty() ? "False" : "True");
        return l;
    }

    private static boolean relMatches(String type, String types) {
        if (types == null || types.isBlank() || types.trim().equals("*")) return true;
        for (String t : types.split(",")) if (Store.db().isKindOf(type, t.trim())) return true;
        return false;
    }

    // ---------------------------------------------------------------- revisions

    static String versionId(Store.Obj o) { return o.family != null ? o.family : o.physicalid; }

    /** Physical id of the first object of the family with the same major order. */
    static String majorId(Store.Obj o) {
        int maj = orders(o)[0];
        for (Store.Obj r : Store.db().revisions(o)) if (orders(r)[0] == maj) return r.physicalid;
        return o.physicalid;
    }

    /** {majororder, minororder} of the revision in its policy's sequences (rank in the family when not found). */
    static int[] orders(Store.Obj o) {
        Store.PolicyDef p = Store.db().policies.get(o.policy);
        String rev = o.revision == null ? "" : o.revision, maj = rev, min = null;
        if (p != null && !p.minorSequence.isEmpty()) {
            int d = rev.lastIndexOf(p.delimiter);
            if (d > 0) { maj = rev.substring(0, d); min = rev.substring(d + p.delimiter.length()); }
        }
        int rank = Store.db().revisions(o).indexOf(o);
        int majOrder = p == null ? -1 : indexIn(p.sequence, maj);
        if (majOrder < 0) majOrder = rank;
        if (min == null) return new int[]{majOrder, majOrder};
        int minOrder = indexIn(p.minorSequence, min);
        return new int[]{majOrder, minOrder < 0 ? rank : minOrder};
    }

    static int indexIn(String sequence, String value) {
        String[] seq = sequence.split(",");
        for (int i = 0; i < seq.length; i++) if (seq[i].trim().equals(value)) return i;
        return -1;
    }

    // ---------------------------------------------------------------- where clauses

    private static final class Where {
        final List<String> toks = new ArrayList<>();
        final Function<String, List<String>> resolver;
        int pos;

        Where(String s, Function<String, List<String>> resolver) {
            this.resolver = resolver;
            tokenize(s);
        }

        private void tokenize(String s) {
            int i = 0, n = s.length();
            while (i < n) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) { i++; continue; }
                if (c == '(' || c == ')') { toks.add(String.valueOf(c)); i++; continue; }
                if (s.startsWith("!~~", i)) { toks.add("!~~"); i += 3; continue; }
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (two.equals("&&") || two.equals("||") || two.equals("==") || two.equals("!=") || two.equals("~~")
                        || two.equals("<=") || two.equals(">=") || two.equals("~=")) { toks.add(two); i += 2; continue; }
                if (c == '<' || c == '>') { toks.add(String.valueOf(c)); i++; continue; }
                if (c == '!') { toks.add("!"); i++; continue; }
                if (c == '\'' || c == '"') {
                    int end = s.indexOf(c, i + 1);
                    if (end < 0) end = n;
                    toks.add("\u0000" + s.substring(i + 1, end));
                    i = Math.min(n, end + 1);
                    continue;
                }
                if (s.startsWith("const'", i) || s.startsWith("const\"", i)) {
                    char q = s.charAt(i + 5);
                    int end = s.indexOf(q, i + 6);
                    if (end < 0) end = n;
                    toks.add("\u0000" + s.substring(i + 6, end));
                    i = Math.min(n, end + 1);
                    continue;
                }
                // a select or a word: up to a space or an operator outside brackets
                int depth = 0, j = i;
                while (j < n) {
                    char d = s.charAt(j);
                    if (d == '[') depth++;
                    else if (d == ']') depth--;
                    else if (depth == 0 && (Character.isWhitespace(d) || d == '(' || d == ')' || d == '=' || d == '<'
                            || d == '>' || d == '~' || d == '\'' || d == '"'
                            || (d == '!' && j + 1 < n && (s.charAt(j + 1) == '=' || s.charAt(j + 1) == '~'))
                            || (d == '&' || d == '|'))) break;
                    j++;
                }
                if (j == i) j = i + 1;
                toks.add(s.substring(i, j));
                i = j;
            }
        }

        private String peek() { return pos < toks.size() ? toks.get(pos) : null; }

        private boolean accept(String... words) {
            String t = peek();
            if (t == null) return false;
            for (String w : words) if (t.equalsIgnoreCase(w)) { pos++; return true; }
            return false;
        }

        boolean or() {
            boolean r = and();
            while (accept("||", "or")) { boolean x = and(); r = r || x; }
            return r;
        }

        boolean and() {
            boolean r = not();
            while (accept("&&", "and")) { boolean x = not(); r = r && x; }
            return r;
        }

        boolean not() {
            if (accept("!", "not")) return !not();
            return primary();
        }

        boolean primary() {
            if (accept("(")) {
                boolean r = or();
                accept(")");
                return r;
            }
            String left = next();
            String op = peek();
            if (op != null && isOp(op)) {
                pos++;
                String right = next();
                List<String> lv = operand(left);
                String rv = right.startsWith("\u0000") ? right.substring(1) : bare(right);
                return compare(lv, op.toLowerCase(Locale.ROOT), rv);
            }
            for (String v : operand(left)) if (v.equalsIgnoreCase("true")) return true;
            return false;
        }

        private String next() {
            if (pos >= toks.size()) throw new IllegalArgumentException("where clause ends too early");
            return toks.get(pos++);
        }

        private static boolean isOp(String t) {
            switch (t.toLowerCase(Locale.ROOT)) {
                case "==": case "!=": case "~~": case "!~~": case "~=": case "<": case ">": case "<=": case ">=":
                case "match": case "!match": case "smatch": case "!smatch": case "nsmatch": case "nmatch": return true;
                default: return false;
            }
        }

        private List<String> operand(String tok) {
            if (tok.startsWith("\u0000")) return List.of(tok.substring(1));
            return resolver.apply(tok);
        }

        /** A bare word on the right: last and first are the revisions of the element, others are plain values. */
        private String bare(String w) {
            if (w.equals("last") || w.equals("first")) {
                List<String> l = resolver.apply(w);
                return l.isEmpty() ? "" : l.get(0);
            }
            return w;
        }
    }

    static boolean compare(List<String> left, String op, String right) {
        switch (op) {
            case "!=": return !compare(left, "==", right);
            case "!~~": return !compare(left, "~~", right);
            case "!match": case "nmatch": return !compare(left, "match", right);
            case "!smatch": case "nsmatch": return !compare(left, "smatch", right);
            default: break;
        }
        for (String l : left) {
            boolean ok;
            switch (op) {
                case "==": ok = l.equals(right) || (isBool(l) && l.equalsIgnoreCase(right)); break;
                case "~~": case "~=": case "match": ok = wild(l.toLowerCase(Locale.ROOT), right.toLowerCase(Locale.ROOT)); break;
                case "smatch": ok = wild(l, right); break;
                default: {
                    int cmp = order(l, right);
                    ok = op.equals("<") ? cmp < 0 : op.equals(">") ? cmp > 0 : op.equals("<=") ? cmp <= 0 : cmp >= 0;
                }
            }
            if (ok) return true;
        }
        if (left.isEmpty() && op.equals("==")) return right.isEmpty();
        return false;
    }

    private static boolean isBool(String s) { return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"); }

    /** Numbers as numbers, dates as dates, else text. */
    private static int order(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
        } catch (NumberFormatException ignored) { }
        Date da = date(a), dbb = date(b);
        if (da != null && dbb != null) return da.compareTo(dbb);
        return a.compareTo(b);
    }

    static Date date(String s) {
        try {
            return new java.text.SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).parse(s.trim());
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** Wildcard match: * any text, ? one character. */
    static boolean wild(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '*') re.append(".*");
            else if (ch == '?') re.append('.');
            else re.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        return s.matches(re.toString());
    }
}
