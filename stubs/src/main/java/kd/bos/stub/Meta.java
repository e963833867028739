// Stand-in for the host platform: builds entity types, their tables and operations from the plain JSON
// metadata files metadata/<entity>.json on the class path.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;

/**
 * A metadata file: {"name", "displayName", "table", "pk": {"alias","type":"text"}, "billno", "app",
 * "fields": {name: type | {"type", "alias", "entity", "typeProp", "control", "displayName", "entities"}},
 * "entries": {name: {"table", "pk", "parent", "fields", "entries", "link": true for a link entry}},
 * "operations": {key: {"type": "save|delete|donothing|...", "plugins": [class], "validators": [class]}}}.
 * "dbRoute": the entity's database route key (default "scm"; every route reaches the one database).
 * "inherit": a template entity: its fields, entries (merged by name) and operations come first, the entity's own
 * are merged under them and win on the same name; the template's table names are not taken, so the entity keeps its
 * own tables; getInheritPath() gives the template's name.
 * Field types: text, long, integer, decimal, qty, amount, boolean, datetime, basedata, itemclass, itemclasstype,
 * materiel, unit, currency (base data, "entity" defaults to bd_material, bd_measureunits, bd_currency), assistant, flex
 * (base data, "entity" needed), mulbasedata (ids of "entity", comma-separated in a text column).
 * A column defaults to "f" + the field name, a main table to "t_" + the entity name.
 */
public class Meta {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
	private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();

	private static boolean allLoaded;

	/** Builds every entity of the metadata files on the class path, so that the code's own SQL finds their tables. */
	public static synchronized void loadAll() {
		if (allLoaded) {
			return;
		}
		allLoaded = true;
		Set<String> names = new TreeSet<>();
		try {
			for (URL url : Collections.list(Meta.class.getClassLoader().getResources("metadata"))) {
				if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					jar.stream().map(e -> e.getName()).filter(n -> n.startsWith("metadata/") && n.endsWith(".json"))
							.forEach(n -> names.add(n.substring(9, n.length() - 5)));
				} else {
					try (Stream<Path> files = Files.list(Path.of(url.toURI()))) {
						files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".json")).forEach(n -> names.add(n.substring(0, n.length() - 5)));
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		names.forEach(Meta::get);
	}

	public static synchronized MainEntityType get(String name) {
		MainEntityType type = TYPES.get(name);
		if (type == null) {
			JSONObject json = file(name);
			type = json.containsKey("billno") ? new BillEntityType(name, json.getString("billno")) : new MainEntityType(name);
			type.setAppId(json.getString("app"));
			type.setInheritPath(json.getString("inherit"));
			type.setDBRouteKey(json.getString("dbRoute") == null ? "scm" : json.getString("dbRoute"));
			TYPES.put(name, type);
			build(type, json, json.getString("table") == null ? "t_" + name : json.getString("table"), "fid");
			Store.get().createTables(type);
		}
		return type;
	}

	/** The operation of an entity, or null where its metadata has none of that key. */
	public static JSONObject operation(String entity, String opKey) {
		JSONObject ops = file(entity).getJSONObject("operations");
		return ops == null ? null : ops.getJSONObject(opKey);
	}

	/** The metadata file of the entity, with the file of the template it inherits merged in. */
	public static JSONObject file(String name) {
		JSONObject json = FILES.get(name);
		if (json == null) {
			json = read(name);
			if (json.getString("inherit") != null) {
				json = inherit(file(json.getString("inherit")), json);
			}
			JSONObject known = FILES.putIfAbsent(name, json);
			json = known == null ? json : known;
		}
		return json;
	}

	private static JSONObject read(String name) {
		try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
			if (in == null) {
				throw new IllegalArgumentException("No metadata for entity " + name);
			}
			return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One level (entity or entry) of a template with the own level merged under it; the template's table is left out. */
	private static JSONObject inherit(JSONObject template, JSONObject own) {
		JSONObject merged = new JSONObject(true);
		for (String key : template.keySet()) {
			if (!"table".equals(key)) {
				merged.put(key, template.get(key));
			}
		}
		merged.putAll(own);
		for (String key : new String[] {"fields", "operations"}) {
			if (template.containsKey(key) || own.containsKey(key)) {
				JSONObject union = new JSONObject(true);
				if (template.getJSONObject(key) != null) {
					union.putAll(template.getJSONObject(key));
				}
				if (own.getJSONObject(key) != null) {
					union.putAll(own.getJSONObject(key));
				}
				merged.put(key, union);
			}
		}
		if (template.containsKey("entries") || own.containsKey("entries")) {
			JSONObject templateEntries = template.getJSONObject("entries") == null ? new JSONObject() : template.getJSONObject("entries");
			JSONObject ownEntries = own.getJSONObject("entries") == null ? new JSONObject() : own.getJSONObject("entries");
			JSONObject entries = new JSONObject(true);
			for (String entry : templateEntries.keySet()) {
				JSONObject ownEntry = ownEntries.getJSONObject(entry);
				entries.put(entry, inherit(templateEntries.getJSONObject(entry), ownEntry == null ? new JSONObject() : ownEntry));
			}
			for (String entry : ownEntries.keySet()) {
				entries.putIfAbsent(entry, ownEntries.getJSONObject(entry));
			}
			merged.put("entries", entries);
		}
		return merged;
	}

	private static void build(EntityType type, JSONObject json, String table, String pkAlias) {
		type.setAlias(table);
		type.setDisplayName(new LocaleString(json.getString("displayName")));
		JSONObject pk = json.getJSONObject("pk") == null ? new JSONObject() : json.getJSONObject("pk");
		PKFieldProp pkProp = new PKFieldProp("text".equals(pk.getString("type")));
		pkProp.setName("id");
		pkProp.setAlias(pk.getString("alias") == null ? pkAlias : pk.getString("alias"));
		type.addProperty(pkProp);
		type.setPrimaryKey(pkProp);
		if (type instanceof EntryType) {
			type.addProperty(prop("seq", JSON.parseObject("{\"type\":\"integer\",\"alias\":\"fseq\"}")));
		}
		JSONObject fields = json.getJSONObject("fields");
		if (fields != null) {
			for (String name : fields.keySet()) {
				Object def = fields.get(name);
				type.addProperty(prop(name, def instanceof JSONObject ? (JSONObject) def : JSON.parseObject("{\"type\":\"" + def + "\"}")));
			}
		}
		JSONObject entries = json.getJSONObject("entries");
		if (entries != null) {
			for (String name : entries.keySet()) {
				JSONObject entryJson = entries.getJSONObject(name);
				EntryType entryType = entryJson.getBooleanValue("link") ? new LinkEntryType(name) : new EntryType(name);
				entryType.setParent(type);
				EntryProp entryProp = type instanceof EntryType ? new SubEntryProp() : new EntryProp();
				entryProp.setName(name);
				entryProp.setDisplayName(new LocaleString(entryJson.getString("displayName") == null ? name : entryJson.getString("displayName")));
				entryProp.setItemType(entryType);
				type.addProperty(entryProp);
				build(entryType, entryJson, entryJson.getString("table") == null ? table + "_" + name : entryJson.getString("table"),
						type instanceof EntryType ? "fdetailid" : "fentryid");
			}
		}
	}

	private static DynamicProperty prop(String name, JSONObject def) {
		DynamicProperty p;
		switch (def.getString("type")) {
		case "text": p = new TextProp(); break;
		case "long": p = new LongProp(); break;
		case "integer": p = new IntegerProp(); break;
		case "decimal": p = new DecimalProp(); break;
		case "qty": p = new QtyProp(); ((QtyProp) p).setControlPropName(def.getString("control")); break;
		case "amount": p = new AmountProp(); ((AmountProp) p).setControlPropName(def.getString("control")); break;
		case "boolean": p = new BooleanProp(); break;
		case "datetime": p = new DateTimeProp(); break;
		case "basedata": p = new BasedataProp(); ((BasedataProp) p).setBaseEntityId(def.getString("entity")); break;
		case "materiel": p = new MaterielProp(); ((BasedataProp) p).setBaseEntityId(entity(def, "bd_material")); break;
		case "unit": p = new UnitProp(); ((BasedataProp) p).setBaseEntityId(entity(def, "bd_measureunits")); break;
		case "currency": p = new CurrencyProp(); ((BasedataProp) p).setBaseEntityId(entity(def, "bd_currency")); break;
		case "assistant": p = new AssistantProp(); ((BasedataProp) p).setBaseEntityId(def.getString("entity")); break;
		case "flex": p = new FlexProp(); ((BasedataProp) p).setBaseEntityId(def.getString("entity")); break;
		case "mulbasedata": p = new MulBasedataProp(); ((MulBasedataProp) p).setBaseEntityId(def.getString("entity")); break;
		case "itemclass": p = new ItemClassProp(); ((ItemClassProp) p).setTypePropName(def.getString("typeProp")); break;
		case "itemclasstype":
			p = new ItemClassTypeProp();
			((ItemClassTypeProp) p).setBaseEntityIds(new ArrayList<>(def.getJSONArray("entities").toJavaList(String.class)));
			break;
		default: throw new IllegalArgumentException("Unknown field type " + def.getString("type") + " of " + name);
		}
		p.setName(name);
		p.setAlias(def.getString("alias") == null ? "f" + name : def.getString("alias"));
		p.setDisplayName(new LocaleString(def.getString("displayName") == null ? name : def.getString("displayName")));
		return p;
	}

	private static String entity(JSONObject def, String standard) {
		return def.getString("entity") == null ? standard : def.getString("entity");
	}
}
