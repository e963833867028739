// Stand-in for the host platform: reads an entity's rows, flattens them over the entries that the selected
// fields and filters name (as a SQL join would), filters them with QFilter and projects the selected fields.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class Query {
	private final MainEntityType type;
	private final Map<String, EntityType> entities;

	public Query(String entity) {
		type = Meta.get(entity);
		entities = type.getAllEntities();
	}

	/** A selected field: its path, the name it is returned under, and its property; or a constant ('text' or a whole number). */
	public static class Column {
		public final String path;
		public final String name;
		public IDataEntityProperty property;
		public final Object constant;

		Column(String path, String name) {
			this.path = path;
			this.name = name;
			this.constant = path.length() > 1 && path.startsWith("'") && path.endsWith("'") ? path.substring(1, path.length() - 1)
					: path.matches("-?\\d+") ? (Object) Long.valueOf(path) : null;
		}
	}

	/** Parses "a, b.c as x, entry.d, 'text' as y, 0 as z" into columns; "*" or blank selects the fields of the main entity. */
	public List<Column> columns(String fields) {
		List<Column> cols = new ArrayList<>();
		if (fields == null || fields.isBlank() || "*".equals(fields.trim())) {
			type.getFields().keySet().forEach(f -> cols.add(new Column(f, f)));
		} else {
			for (String f : fields.split(",")) {
				String[] parts = f.trim().split("(?i)\\s+as\\s+");
				cols.add(new Column(parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()));
			}
		}
		cols.stream().filter(c -> c.constant == null).forEach(c -> c.property = property(c.path));
		return cols;
	}

	/** The main objects that have a flattened row passing every filter. */
	public List<DynamicObject> objects(QFilter[] filters) {
		List<String> paths = paths(filters, List.of());
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject main : Store.get().loadAll(type)) {
			if (rows(main, paths).stream().anyMatch(ctx -> passes(ctx, filters))) {
				result.add(main);
			}
		}
		return result;
	}

	/** The selected values of each flattened row passing the filters, sorted by "a desc, b" and cut to top rows when top >= 0. */
	public List<Object[]> select(List<Column> cols, QFilter[] filters, String orderBy, int top) {
		List<String> sortPaths = new ArrayList<>();
		List<Boolean> desc = new ArrayList<>();
		if (orderBy != null && !orderBy.isBlank()) {
			for (String o : orderBy.split(",")) {
				String[] parts = o.trim().split("\\s+");
				sortPaths.add(parts[0]);
				desc.add(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]));
			}
		}
		List<String> paths = paths(filters, cols.stream().filter(c -> c.constant == null).map(c -> c.path).toList());
		paths.addAll(sortPaths);
		List<Object[]> rows = new ArrayList<>();
		for (DynamicObject main : Store.get().loadAll(type)) {
			for (Map<String, DynamicObject> ctx : rows(main, paths)) {
				if (passes(ctx, filters)) {
					Object[] row = new Object[cols.size() + sortPaths.size()];
					for (int i = 0; i < cols.size(); i++) {
						row[i] = cols.get(i).constant != null ? cols.get(i).constant : plain(value(ctx, cols.get(i).path));
					}
					for (int i = 0; i < sortPaths.size(); i++) {
						row[cols.size() + i] = plain(value(ctx, sortPaths.get(i)));
					}
					rows.add(row);
				}
			}
		}
		for (int i = sortPaths.size() - 1; i >= 0; i--) {
			int idx = cols.size() + i;
			Comparator<Object[]> c = Comparator.comparing(r -> (Comparable) r[idx], Comparator.nullsFirst(Comparator.naturalOrder()));
			rows.sort(desc.get(i) ? c.reversed() : c);
		}
		List<Object[]> result = new ArrayList<>();
		for (Object[] row : rows) {
			if (top >= 0 && result.size() >= top) {
				break;
			}
			result.add(java.util.Arrays.copyOf(row, cols.size()));
		}
		return result;
	}

	private static List<String> paths(QFilter[] filters, List<String> more) {
		List<String> paths = new ArrayList<>(more);
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					paths.addAll(f.getProperties());
				}
			}
		}
		return paths;
	}

	private boolean passes(Map<String, DynamicObject> ctx, QFilter[] filters) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !f.test(path -> value(ctx, path))) {
					return false;
				}
			}
		}
		return true;
	}

	private static Object plain(Object v) {
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}

	/** The entity (main or entry) whose row a path starts from, and the index of the first field segment. */
	private Object[] start(String[] segs) {
		if (type.getProperty(segs[0]) != null) {
			return new Object[] { type, 0 };
		}
		if (entities.containsKey(segs[0]) && segs.length > 1) {
			return new Object[] { entities.get(segs[0]), 1 };
		}
		for (EntityType e : entities.values()) {
			if (e.getProperty(segs[0]) != null) {
				return new Object[] { e, 0 };
			}
		}
		String base = segs[0].endsWith("_id") ? segs[0].substring(0, segs[0].length() - 3) : null;
		for (EntityType e : entities.values()) {
			if (base != null && e.getProperty(base) instanceof BasedataProp) {
				return new Object[] { e, 0 };
			}
		}
		throw new IllegalArgumentException("No field " + String.join(".", segs) + " in " + type.getName());
	}

	/** The property a path ends on, or null where it passes through base data of no fixed entity. */
	public IDataEntityProperty property(String path) {
		String[] segs = path.split("\\.");
		Object[] start = start(segs);
		DynamicObjectType t = (DynamicObjectType) start[0];
		IDataEntityProperty p = null;
		for (int i = (Integer) start[1]; i < segs.length && t != null; i++) {
			p = t.getProperty(segs[i]);
			if (p == null && segs[i].endsWith("_id")) {
				return t.getPrimaryKey();
			}
			t = p instanceof EntryProp ? ((EntryProp) p).getItemType()
					: p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null ? Meta.get(((BasedataProp) p).getBaseEntityId()) : null;
			if (i == segs.length - 1 && p instanceof BasedataProp && t != null) {
				p = t.getPrimaryKey();
			}
		}
		return p;
	}

	/** The entries a path runs through, top down. */
	private List<EntityType> entriesOf(String path) {
		String[] segs = path.split("\\.");
		Object[] start = start(segs);
		List<EntityType> chain = new ArrayList<>();
		DynamicObjectType t = (DynamicObjectType) start[0];
		for (DynamicObjectType e = t; e != null && e != type; e = e.getParent()) {
			chain.add(0, (EntityType) e);
		}
		for (int i = (Integer) start[1]; i < segs.length; i++) {
			IDataEntityProperty p = t.getProperty(segs[i]);
			if (!(p instanceof EntryProp)) {
				break;
			}
			t = ((EntryProp) p).getItemType();
			chain.add((EntityType) t);
		}
		return chain;
	}

	/** The flattened rows of a main object over the entries that the paths name; an empty entry gives one row without it. */
	public List<Map<String, DynamicObject>> rows(DynamicObject main, Collection<String> paths) {
		Set<EntityType> needed = new LinkedHashSet<>();
		for (String path : paths) {
			needed.addAll(entriesOf(path));
		}
		List<Map<String, DynamicObject>> rows = new ArrayList<>();
		Map<String, DynamicObject> first = new HashMap<>();
		first.put(type.getName(), main);
		rows.add(first);
		for (EntityType entry : needed) {
			List<Map<String, DynamicObject>> next = new ArrayList<>();
			for (Map<String, DynamicObject> ctx : rows) {
				DynamicObject parent = ctx.get(entry.getParent().getName());
				List<DynamicObject> children = parent == null ? List.of() : parent.getDynamicObjectCollection(entry.getName());
				if (children.isEmpty()) {
					next.add(ctx);
				}
				for (DynamicObject child : children) {
					Map<String, DynamicObject> c = new HashMap<>(ctx);
					c.put(entry.getName(), child);
					next.add(c);
				}
			}
			rows = next;
		}
		return rows;
	}

	/** The value of a path in a flattened row. */
	public Object value(Map<String, DynamicObject> ctx, String path) {
		String[] segs = path.split("\\.");
		Object[] start = start(segs);
		Object cur = ctx.get(((EntityType) start[0]).getName());
		for (int i = (Integer) start[1]; i < segs.length; i++) {
			if (!(cur instanceof DynamicObject)) {
				return null;
			}
			DynamicObject obj = (DynamicObject) cur;
			DynamicProperty p = obj.getDataEntityType().getProperty(segs[i]);
			cur = p instanceof EntryProp ? ctx.get(segs[i]) : obj.containsProperty(segs[i]) || segs[i].endsWith("_id") ? obj.get(segs[i]) : null;
		}
		return cur;
	}
}
