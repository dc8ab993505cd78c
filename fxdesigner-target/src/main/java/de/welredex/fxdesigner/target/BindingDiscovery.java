/*
 * Inspects one FXML document against a class loader to report which Model and ViewModel paths can
 * bind to which control properties, and which binding declarations in it are invalid. A public
 * static inspect checks the direction and creates a fresh instance, so all the maps and lists
 * below live for exactly one call. The instance inspect runs in a fixed order: parse, read the
 * Model declaration and imports, pick the owning controller, collect source paths, then walk every
 * fx:id element to build targets and targetTypes. Only after that does it build converters,
 * repeats and tables and validate declarations. Validation reads state that the earlier steps
 * filled in.
 */
package de.welredex.fxdesigner.target;

import de.welredex.fx.view.Command;
import de.welredex.fx.view.ViewModel;
import de.welredex.fxdesigner.protocol.BindingMetadata;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.MenuItem;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;

@RequiredArgsConstructor(access=AccessLevel.PRIVATE)
public final class BindingDiscovery {
	/**
	 * FXML namespace URI, used to match fx:id, fx:controller, fx:define and fx:root by namespace
	 * rather than by prefix.
	 */
	private static final String FX = "http://javafx.com/fxml/1";
	/**
	 * Every class lookup goes through this loader via load, which never runs static initializers.
	 */
	private final ClassLoader loader;
	/**
	 * Notes collected in discovery order and returned to the caller; validate also scans them for
	 * an "fxid:" prefix to soften missing-property errors.
	 */
	private final List<String> diagnostics = new ArrayList<>();
	/**
	 * incompleteModel marks that the source inventory may be partial, which turns unknown-path
	 * errors into warnings. beanCache memoizes descriptors per class, empty results included.
	 * generatedElements maps "ModelClass.property" to the element type declared by generated
	 * metadata.
	 */
	private boolean incompleteModel; private final Map<Class<?>,List<PropertyDescriptor>> beanCache=new HashMap<>(); private final Map<String,String> generatedElements=new HashMap<>();
	/**
	 * owner is set by selectOwner and read by almost every later step. selectionProblems gathers
	 * problems found before validation and is copied first into the result. readOnlySources holds
	 * ViewModel paths backed only by an ObservableValue.
	 */
	private ControllerMetadata owner; private final List<BindingMetadata.Problem> selectionProblems=new ArrayList<>(); private final Set<String> readOnlySources=new HashSet<>();
	/**
	 * paths is a TreeMap, so its first key is the alphabetically first path and serves as the
	 * default selection. listElements maps ViewModel list properties to their element class.
	 */
	private final Map<String,Class<?>> paths=new TreeMap<>(); private final List<BindingMetadata.Attribute> attributes=new ArrayList<>(); private final Map<String,Class<?>> listElements=new HashMap<>();
	/**
	 * actionHandlers holds fx:ids that already declare onAction. controlTypes maps each fx:id to
	 * its resolved class. repeats is created late in inspect, and validate needs it to exist.
	 */
	private final Set<String> actionHandlers=new HashSet<>(); private final Map<String,Class<?>> controlTypes=new HashMap<>(); private RepeatDiscovery repeats;
	/**
	 * Keyed "fxid.property", for example "nameField.text"; filled during the target walk and read
	 * by validate and converter selection.
	 */
	private final Map<String,TargetType> targetTypes=new HashMap<>();
	/**
	 * Applies only to direction "view" when the path is a ViewModel list, the target exposes a
	 * list element and the target type accepts the source class; callers then compare element
	 * classes by identity.
	 */
	private boolean knownListPair(String path,TargetType target,String direction){
		return direction.equals("view")&&listElements.containsKey(path)&&target.listElement()!=null&&target.type()!=null&&target.type().isAssignableFrom(paths.get(path));
	}

	/**
	 * True only when at least one side is a Collection or Map and neither type is assignable to
	 * the other. For example List and String give true, List and ArrayList give false, and any
	 * null or Object side gives false.
	 */
	private static boolean disjointCollectionTypes(Class<?> source,Class<?> target){
		if(source==null||target==null||source==Object.class||target==Object.class)return false;
		boolean collection=Collection.class.isAssignableFrom(source)||Map.class.isAssignableFrom(source)||
				Collection.class.isAssignableFrom(target)||Map.class.isAssignableFrom(target);
		return collection&&!source.isAssignableFrom(target)&&!target.isAssignableFrom(source);
	}

	/**
	 * Each overload checks the direction itself and passes empty strings for the omitted control,
	 * property or resource.
	 */
	public static BindingMetadata inspect(String fxml,String path,String direction,ClassLoader loader)throws Exception{
		if(!Set.of("view","model","both").contains(direction))throw new IllegalArgumentException("Invalid direction");
		return inspect(fxml,path,direction,"","",loader);
	}

	public static BindingMetadata inspect(String fxml,String path,String direction,String control,String property,ClassLoader loader)throws Exception{
		if(!Set.of("view","model","both").contains(direction))throw new IllegalArgumentException("Invalid direction");
		return inspect(fxml,path,direction,control,property,"",loader);
	}

	public static BindingMetadata inspect(String fxml,String path,String direction,String control,String property,
			String resource,ClassLoader loader)throws Exception{
		if(!Set.of("view","model","both").contains(direction))throw new IllegalArgumentException("Invalid direction");
		return new BindingDiscovery(loader).inspect(fxml,path,direction,control,property,resource);
	}
	/**
	 * Rejects input over 512 KiB of characters before parsing. Namespace awareness is required for
	 * the getAttributeNS and getLocalName checks. DOCTYPE declarations, external entities,
	 * XInclude and entity expansion are turned off.
	 */
	static Document parse(String xml)throws Exception {
		if(xml.length()>512*1024)throw new IOException("FXML metadata input exceeds limit");DocumentBuilderFactory f=DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);f.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
		f.setFeature("http://xml.org/sax/features/external-general-entities",false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities",false);f.setXIncludeAware(false);
		f.setExpandEntityReferences(false);return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));}
	/**
	 * Looks only at the document's top-level nodes and allows at most one welredex-model
	 * instruction. Its data must be a dotted name of two or more segments: "com.x.Person" passes,
	 * while "Person" throws. The method returns "" when no declaration exists.
	 */
	static String model(Document doc){String model="";for(Node n=doc.getFirstChild();n!=null;n=n.getNextSibling())if(n instanceof ProcessingInstruction pi&&pi.getTarget().equals("welredex-model")){if(!model.isEmpty())throw new IllegalArgumentException("Duplicate Model declaration");
		model=pi.getData().trim();if(!model.matches("[\\w$]+(\\.[\\w$]+)+"))throw new IllegalArgumentException("Invalid Model declaration");}return model;}
	private Class<?> load(String name)throws ClassNotFoundException{return Class.forName(name,false,loader);}
	/**
	 * Empty results are cached too, so a rejected or BeanInfo-backed type is diagnosed only once
	 * per inspection.
	 */
	private List<PropertyDescriptor> beans(Class<?> type)throws Exception{
		if(beanCache.containsKey(type))return beanCache.get(type);List<PropertyDescriptor> result=modelBeans(type);beanCache.put(type,result);return result;}
	/**
	 * Object and interfaces yield no properties. If any class in the superclass chain has a
	 * matching "BeanInfo" class, discovery gives up on this type and marks the model incomplete.
	 * Otherwise the type is introspected with all BeanInfo ignored, and descriptors are sorted by
	 * name.
	 */
	private List<PropertyDescriptor> modelBeans(Class<?> type)throws Exception{
		if(type==Object.class||type.isInterface())return List.of();for(Class<?> c=type;c!=null&&c!=Object.class;c=c.getSuperclass())
			try{load(c.getName()+"BeanInfo");incompleteModel=true;diagnostics.add("Custom BeanInfo requires explicit runtime metadata support: "+c.getName());return List.of();}catch(ClassNotFoundException ignored){}
		List<PropertyDescriptor> compiled=Arrays.stream(Introspector.getBeanInfo(type,Object.class,Introspector.IGNORE_ALL_BEANINFO).getPropertyDescriptors()).sorted(Comparator.comparing(PropertyDescriptor::getName)).toList();
		// Candidates from the loader and from the type's own resource are merged. The
		// LinkedHashSet removes the case where both find the same URL.
		String resource=de.welredex.fxdesigner.protocol.ModelMetadata.resource(type.getName());LinkedHashSet<URL> resources=new LinkedHashSet<>(Collections.list(loader.getResources(resource)));
		URL own=type.getResource("/"+resource);if(own!=null)resources.add(own);if(resources.isEmpty()){diagnostics.add("Compiled Model signatures: "+type.getName());return compiled;}
		// Generated metadata is accepted only if there is exactly one resource, it names this
		// type, and its property names equal the eligible compiled set. Each entry's type, reader,
		// writer and element type must also match. The result then follows the metadata's order.
		// Any failure returns no properties and adds an ERROR problem instead of throwing.
		try{if(resources.size()!=1)throw new IOException("Duplicate Model metadata resources");de.welredex.fxdesigner.protocol.ModelMetadata metadata;
			try(InputStream in=resources.iterator().next().openStream()){metadata=de.welredex.fxdesigner.protocol.ModelMetadata.read(in);}if(!metadata.model().equals(type.getName()))throw new IOException("Wrong Model identity");
			// Eligible means readable, writable, typed and not latestMessage, which attributes
			// adds separately as a builtin.
			TreeMap<String,PropertyDescriptor> eligible=new TreeMap<>();for(PropertyDescriptor p:compiled)if(!p.getName().equals("latestMessage")&&p.getReadMethod()!=null&&p.getWriteMethod()!=null&&p.getPropertyType()!=null)eligible.put(p.getName(),p);
			if(!eligible.keySet().equals(metadata.properties().stream().map(de.welredex.fxdesigner.protocol.ModelMetadata.Property::name).collect(java.util.stream.Collectors.toSet())))throw new IOException("Stale Model property inventory");
			ArrayList<PropertyDescriptor> result=new ArrayList<>();for(de.welredex.fxdesigner.protocol.ModelMetadata.Property p:metadata.properties()){
				// An element type is derived only for Collection properties; for other properties
				// it is "" and must also be "" in the metadata.
				PropertyDescriptor actual=eligible.get(p.name());String element=Collection.class.isAssignableFrom(actual.getPropertyType())?element(actual.getReadMethod().getGenericReturnType()):"";
				if(!actual.getPropertyType().getName().equals(p.type())||!actual.getReadMethod().getName().equals(p.reader())||!actual.getWriteMethod().getName().equals(p.writer())||!element.equals(p.elementType()))throw new IOException("Stale Model signature: "+p.name());
				generatedElements.put(type.getName()+"."+p.name(),p.elementType());result.add(actual);}diagnostics.add("Generated Model metadata 1.0: "+type.getName());return List.copyOf(result);
		}catch(Exception error){incompleteModel=true;String message="Generated Model metadata rejected for "+type.getName()+": "+error.getMessage();diagnostics.add(message);selectionProblems.add(new BindingMetadata.Problem("","","ERROR",message));return List.of();}}
	/**
	 * Types treated as leaf values, which are never expanded into nested Model paths even if they
	 * have bean properties.
	 */
	private static boolean simple(Class<?> c){return c.isPrimitive()||c.isEnum()||c.isArray()||c==String.class||c==Boolean.class||
			Number.class.isAssignableFrom(c)||Collection.class.isAssignableFrom(c)||Map.class.isAssignableFrom(c)||
			java.util.Date.class.isAssignableFrom(c)||java.util.Calendar.class.isAssignableFrom(c)||c.getPackageName().startsWith("java.time");}
	/**
	 * Returns the single type argument's class name, or the class bound of an "? extends X"
	 * wildcard. List<String> gives "java.lang.String" and List<? extends Number> gives
	 * "java.lang.Number". Raw types, type variables, "? super" bounds and two-argument types such
	 * as Map give "".
	 */
	private static String element(Type t){if(t instanceof ParameterizedType p&&p.getActualTypeArguments().length==1){Type a=p.getActualTypeArguments()[0];
			if(a instanceof Class<?> c)return c.getName();if(a instanceof java.lang.reflect.WildcardType w&&w.getLowerBounds().length==0&&w.getUpperBounds().length==1&&w.getUpperBounds()[0] instanceof Class<?> c)return c.getName();}return "";}
	/**
	 * Expansion stops with a diagnostic beyond depth 4 or when the type already appears in the
	 * current chain. The ancestors set is copied per level, so two sibling properties may share a
	 * type. A stopped level gets no latestMessage entry.
	 */
	private void attributes(Class<?> type,String prefix,Set<Class<?>> ancestors,int depth)throws Exception{
		if(depth>4||ancestors.contains(type)){incompleteModel=true;diagnostics.add("Nested path expansion stopped at "+prefix);return;}
		HashSet<Class<?>> next=new HashSet<>(ancestors);next.add(type);for(PropertyDescriptor p:beans(type)){
			// The 256 limit is checked before each new property, so a Model with too many expanded
			// paths fails the whole inspection.
			if(attributes.size()>=256)throw new IOException("Too many Model paths");if(p.getName().equals("latestMessage")||p.getReadMethod()==null||p.getWriteMethod()==null||p.getPropertyType()==null)continue;
			// Kind priority is COLLECTION, then UNRESOLVED for Object, then COMPLEX for a
			// non-simple type with at least one read-write property, else VALUE. Calling beans
			// here may itself mark the model incomplete.
			Class<?> c=p.getPropertyType();String path=prefix+p.getName();String kind=Collection.class.isAssignableFrom(c)?"COLLECTION":
				c==Object.class?"UNRESOLVED":!simple(c)&&beans(c).stream().anyMatch(b->b.getReadMethod()!=null&&b.getWriteMethod()!=null)?"COMPLEX":"VALUE";
			// For collections, the generated metadata's element type wins over the one read from
			// the getter's generic signature.
			paths.put(path,c);attributes.add(new BindingMetadata.Attribute(path,c.getName(),kind,kind.equals("COLLECTION")?
					generatedElements.getOrDefault(type.getName()+"."+p.getName(),element(p.getReadMethod().getGenericReturnType())):""));
			if(kind.equals("COMPLEX"))attributes(c,path+".",next,depth+1);}
		// Every fully expanded level ends with its own builtin, so a nested "address." prefix
		// yields "address.latestMessage".
		paths.put(prefix+"latestMessage",String.class);attributes.add(new BindingMetadata.Attribute(prefix+"latestMessage",String.class.getName(),"BUILTIN",""));}
	private BindingMetadata inspect(String xml,String selected,String direction,String selectedControl,String selectedProperty,String resource)throws Exception{
		Document doc=parse(xml);String model=model(doc);ArrayList<String> imports=new ArrayList<>();
		for(Node n=doc.getFirstChild();n!=null;n=n.getNextSibling())if(n instanceof ProcessingInstruction pi&&pi.getTarget().equals("import"))imports.add(pi.getData().trim());
		// A missing declaration still lets discovery continue with ViewModel properties, but with
		// a WARNING and an incomplete model.
		Class<?> modelType=null;if(model.isEmpty()){incompleteModel=true;diagnostics.add("Declare this View's Model with <?welredex-model package.Model?> before discovering Model Attributes.");selectionProblems.add(new BindingMetadata.Problem("","","WARNING","No Model declaration; Model Attribute validation unavailable"));}else modelType=load(model);
		// For a ViewModel subtype, Model paths are collected first, and additionalProperties then
		// skips any name already present. Without a Model type only latestMessage is added. For
		// any other class, only its own observable properties become sources.
		selectOwner(doc,imports,resource,modelType);Class<?> vm=owner.viewModel;if(vm==null)incompleteModel=true;else if(ViewModel.class.isAssignableFrom(vm)){if(modelType!=null)attributes(modelType,"",Set.of(),0);else{paths.put("latestMessage",String.class);attributes.add(new BindingMetadata.Attribute("latestMessage",String.class.getName(),"BUILTIN",""));}additionalProperties(vm);}else additionalProperties(vm);
		if(owner.dynamicProperties){incompleteModel=true;diagnostics.add("Custom ViewModel.property resolver is unverified");}
		if(owner.unknownController)incompleteModel=true;
		// An empty selection defaults to "name" if present, else the first path in alphabetical
		// order, else stays "".
		if(selected.isEmpty())selected=paths.containsKey("name")?"name":paths.keySet().stream().findFirst().orElse("");
		// With a dynamic resolver or an unresolved controller, the source is forced to Object, so
		// targets come out UNRESOLVED rather than wrongly incompatible.
		Class<?> source=owner.dynamicProperties||owner.unknownController?Object.class:paths.get(selected);if(source==null&&!selected.isEmpty())diagnostics.add("Unknown Model path: "+selected);
		// Elements come in document order; more than 4096 aborts the inspection.
		ArrayList<BindingMetadata.Target> targets=new ArrayList<>();HashSet<String> ids=new HashSet<>();NodeList nodes=doc.getElementsByTagName("*");if(nodes.getLength()>4096)throw new IOException("Too many FXML elements");
		// Elements without fx:id or inside fx:define are not controls. A repeated fx:id aborts the
		// inspection.
		for(int i=0;i<nodes.getLength();i++){Element e=(Element)nodes.item(i);String id=e.getAttributeNS(FX,"id");if(id.isEmpty()||defined(e))continue;if(!ids.add(id))throw new IllegalArgumentException("Duplicate fx:id: "+id);
			// The fx:root element stands for the component itself, so it takes the controller
			// class. Other elements resolve their tag through imports. onAction is detected both
			// as an attribute and as a property child element.
			try{Class<?> control=e==doc.getDocumentElement()&&FX.equals(e.getNamespaceURI())&&owner.controller!=null?owner.controller:resolve(e,imports);controlTypes.put(id,control);if(e.hasAttribute("onAction"))actionHandlers.add(id);for(Node child=e.getFirstChild();child!=null;child=child.getNextSibling())if(child instanceof Element property&&property.getTagName().equals("onAction"))actionHandlers.add(id);
				// A control with a same-named .fxml beside its class is treated as a component.
				// Reading one byte past 512 KiB detects oversized files, and that file's Model
				// declaration constrains the control's "model" property.
				String componentModel="";URL componentResource=control.getResource(control.getSimpleName()+".fxml");if(componentResource!=null)try(InputStream in=componentResource.openStream()){byte[] b=in.readNBytes(512*1024+1);if(b.length>512*1024)throw new IOException("Component FXML exceeds limit");componentModel=model(parse(new String(b,StandardCharsets.UTF_8)));}
				// Generic bindings taken from the controller's declaration of this fx:id are fed
				// into GenericPropertyType.of to resolve property value types.
				Map<TypeVariable<?>,Type> fieldTypes=GenericPropertyType.controlBindings(owner.controller,id,control);
				// "textProperty" becomes "text" by stripping 8 characters. A Number signature is
				// narrowed by a numeric getter, so a getter returning double gives double. A
				// getter whose type cannot accept the signature's type clears the value to null. A
				// component's "model" property takes its declared Model class.
				for(Method m:control.getMethods())if(!Modifier.isStatic(m.getModifiers())&&m.getParameterCount()==0&&m.getName().endsWith("Property")&&ObservableValue.class.isAssignableFrom(m.getReturnType())){String property=m.getName().substring(0,m.getName().length()-8);if(property.isEmpty())continue;Class<?> getter=valueType(control,property);GenericPropertyType signature=GenericPropertyType.of(control,m,fieldTypes);Class<?> value=signature.value();if(value==Number.class&&getter!=null&&Number.class.isAssignableFrom(box(getter)))value=getter;else if(value!=null&&getter!=null&&!box(getter).isAssignableFrom(box(value)))value=null;boolean constrained=false;if(property.equals("model")&&!componentModel.isEmpty()){value=load(componentModel);constrained=true;}
					TargetType target=new TargetType(value,Property.class.isAssignableFrom(m.getReturnType()),signature.listElement());
					targetTypes.put(id+"."+property,target);String status,reason;
					// The first matching rule wins. A non-Property accessor is INCOMPATIBLE, and
					// so is a read-only source outside "view". Unknown types are UNRESOLVED, known
					// list pairs compare elements, disjoint collection types are INCOMPATIBLE, and
					// other collections are UNRESOLVED. Otherwise boxed types are compared: for
					// source int and target Number, "view" passes since Integer fits Number, but
					// "both" gives CONVERTER_REQUIRED.
					if(!Property.class.isAssignableFrom(m.getReturnType())){status="INCOMPATIBLE";reason="Runtime bindings require a writable JavaFX Property accessor.";}else if(readOnlySources.contains(selected)&&!direction.equals("view")){status="INCOMPATIBLE";reason="Read-only source requires direction=view.";}else if(source==null||source==Object.class||value==null||value==Object.class){status="UNRESOLVED";reason="Declared types are insufficient. Declare the fx:id field with its concrete generic type in the FXML controller and rebuild.";}else if(knownListPair(selected,target,direction)){boolean matches=listElements.get(selected)==target.listElement();status=matches?"COMPATIBLE":"INCOMPATIBLE";reason=matches?"Matching observable list element type: "+target.listElement().getName():"Observable list element types differ.";}else if(disjointCollectionTypes(source,value)){status="INCOMPATIBLE";reason="Collection and scalar types cannot be directly bound.";}else if(Collection.class.isAssignableFrom(source)||Collection.class.isAssignableFrom(value)||Map.class.isAssignableFrom(source)||Map.class.isAssignableFrom(value)){status="UNRESOLVED";reason="Unresolved collection element types. Declare concrete element types on the model and the fx:id controller field.";}else{Class<?> a=box(source),b=box(value);boolean view=b.isAssignableFrom(a),back=a.isAssignableFrom(b);boolean ok=direction.equals("view")?view:direction.equals("model")?back:view&&back;status=ok?"COMPATIBLE":"CONVERTER_REQUIRED";reason=ok?(constrained?"Compatible with the Component's declared Model.":"Declared types support "+direction+" binding."):"Declared types do not support "+direction+" binding; a compatible Converter is required.";}
					// A load failure only drops this control's targets. The "id:" diagnostic later
					// lets validate report its bindings as warnings.
					targets.add(new BindingMetadata.Target(id,property,value==null?"?":value.getName(),status,reason));}}catch(ClassNotFoundException|LinkageError ex){diagnostics.add(id+": unavailable target type: "+ex.getMessage());}}
		// Ordered by status rank (COMPATIBLE first, INCOMPATIBLE last), then control, then
		// property.
		targets.sort(Comparator.comparingInt((BindingMetadata.Target t)->List.of("COMPATIBLE","UNRESOLVED","CONVERTER_REQUIRED","INCOMPATIBLE").indexOf(t.status())).thenComparing(BindingMetadata.Target::control).thenComparing(BindingMetadata.Target::property));
		// The stable sort moves the selected control's targets to the front while keeping their
		// status order, so they survive truncation to 2048. The diagnostic reports the count
		// before truncation.
		if(targets.size()>2048){targets.sort(Comparator.comparing(t->!t.control().equals(selectedControl)));diagnostics.add("Showing 2048 of "+targets.size()+" target properties. Select a control in the form inspector to edit its bindings.");targets.subList(2048,targets.size()).clear();}
		// Converter candidates depend on the selected target's type, or null if none is selected.
		// They are empty for COMPLEX and COLLECTION paths.
		ConverterDiscovery converters=new ConverterDiscovery(loader);TargetType chosen=targetTypes.get(selectedControl+"."+selectedProperty);List<BindingMetadata.Converter> candidates=bypassesConverter(selected)?List.of():converters.candidates(source,chosen==null?null:chosen.type(),direction);
		// These helpers are built only after attributes, owner and controlTypes are complete;
		// RepeatDiscovery receives incompleteModel as it stands at this point.
		repeats=new RepeatDiscovery(loader,attributes,owner,incompleteModel,controlTypes,ids);TableDiscovery tables=new TableDiscovery(loader,repeats,modelType,owner);List<String> commands=commandPaths();
		ArrayList<BindingMetadata.Problem> problems=new ArrayList<>(validate(doc,imports,ids,converters,commands));problems.addAll(tables.validate(doc));
		// When the selected path is COMPLEX, component options come from its type instead of from
		// the path.
		List<BindingMetadata.RepeatOption> componentOptions=repeats.candidates(selected);for(BindingMetadata.Attribute a:attributes)if(a.path().equals(selected)&&a.kind().equals("COMPLEX"))componentOptions=repeats.modelCandidates(a.type());
		// Command targets are the fx:ids whose class is a ButtonBase or MenuItem, in sorted order.
		return new BindingMetadata(model,selected,direction,attributes,targets,diagnostics,candidates,problems,owner.controller==null?"":owner.controller.getName(),owner.viewModel==null?"":owner.viewModel.getName(),
				owner.methods(chosen==null?null:chosen.type()),repeats.collections(),componentOptions,repeats.panes(),tables.collections(),tables.rows(selected),tables.columns(selected),
				commands,controlTypes.entrySet().stream().filter(e->commandTarget(e.getValue())).map(Map.Entry::getKey).sorted().toList(),owner.actionEventHandlers());}
	/**
	 * Public instance no-argument getters returning a Command become paths: getSave() gives
	 * "save", and decapitalize keeps "getURL" as "URL".
	 */
	private List<String> commandPaths(){if(owner.viewModel==null)return List.of();return Arrays.stream(owner.viewModel.getMethods()).filter(m->!Modifier.isStatic(m.getModifiers())&&m.getParameterCount()==0&&m.getName().startsWith("get")&&m.getName().length()>3&&Command.class.isAssignableFrom(m.getReturnType())).map(m->Introspector.decapitalize(m.getName().substring(3))).distinct().sorted().toList();}
	private static boolean commandTarget(Class<?> type){return type!=null&&(ButtonBase.class.isAssignableFrom(type)||MenuItem.class.isAssignableFrom(type));}
	/**
	 * An fx:root document is a component, and its controller is derived from the resource path:
	 * "com/x/Card.fxml" gives com.x.Card. Resources that fail the pattern or contain ".." leave
	 * the controller unresolved. A load failure is a WARNING for components and an ERROR
	 * otherwise. owner is always assigned before returning unless resolving the fx:root type
	 * throws something other than a class or linkage error.
	 */
	private void selectOwner(Document doc,List<String> imports,String resource,Class<?> model)throws Exception{
		Element root=doc.getDocumentElement();boolean component=FX.equals(root.getNamespaceURI())&&"root".equals(root.getLocalName());String controllerName=root.getAttributeNS(FX,"controller");Class<?> controller=null;boolean unresolved=false;
		try{if(component){if(!controllerName.isEmpty())selectionProblems.add(new BindingMetadata.Problem("","","ERROR","Component FXML cannot declare fx:controller; the Component is its Controller"));
			if(resource.matches("[a-zA-Z0-9_$/]+[.]fxml")&&!resource.contains(".."))controller=load(resource.substring(0,resource.length()-5).replace('/','.'));else unresolved=true;
			if(controller!=null&&!resolve(root,imports).isAssignableFrom(controller))selectionProblems.add(new BindingMetadata.Problem("","","ERROR","Component class is incompatible with fx:root type"));
		}else if(!controllerName.isEmpty())controller=load(controllerName);}
		catch(ClassNotFoundException|LinkageError ex){unresolved=true;selectionProblems.add(new BindingMetadata.Problem("","",component?"WARNING":"ERROR","Controller type unavailable: "+ex.getMessage()));}
		if(component&&controller==null)diagnostics.add("Component Controller requires its captured FXML resource identity");owner=new ControllerMetadata(controller,unresolved,model);}
	/**
	 * Adds public, non-bridge, non-synthetic instance properties not already taken by Model paths,
	 * reconciling their types with getters as for targets. Unresolved types are stored as Object.
	 * Properties lacking a writable Property are READ_ONLY. The limit is checked after each
	 * addition, so the total may reach 256 but not exceed it.
	 */
	private void additionalProperties(Class<?> vm)throws Exception{for(Method m:vm.getMethods())if(m.getParameterCount()==0&&m.getName().endsWith("Property")&&ObservableValue.class.isAssignableFrom(m.getReturnType())&&!Modifier.isStatic(m.getModifiers())&&!m.isBridge()&&!m.isSynthetic()){String name=m.getName().substring(0,m.getName().length()-8);if(name.isEmpty()||paths.containsKey(name))continue;GenericPropertyType signature=GenericPropertyType.of(vm,m,Map.of());Class<?> element=signature.listElement();if(element!=null)listElements.put(name,element);Class<?> value=signature.value();Class<?> getter=valueType(vm,name);if(value==Number.class&&getter!=null&&Number.class.isAssignableFrom(box(getter)))value=getter;else if(value!=null&&getter!=null&&!box(getter).isAssignableFrom(box(value)))value=null;boolean readOnly=!Property.class.isAssignableFrom(m.getReturnType());if(readOnly)readOnlySources.add(name);paths.put(name,value==null?Object.class:value);attributes.add(new BindingMetadata.Attribute(name,value==null?"?":value.getName(),readOnly?"READ_ONLY":(value==null||value==Object.class?"UNRESOLVED":"VIEWMODEL"),""));if(attributes.size()>256)throw new IOException("Too many ViewModel properties");}}
	/**
	 * True when the path names a COMPLEX or COLLECTION attribute; no converter is applied on such
	 * paths.
	 */
	private boolean bypassesConverter(String path){return attributes.stream().anyMatch(a->a.path().equals(path)&&Set.of("COMPLEX","COLLECTION").contains(a.kind()));}
	/**
	 * An attribute wins over a property child element; otherwise the first child with that tag
	 * name gives its trimmed text, and "" means absent.
	 */
	private static String propertyValue(Element declaration,String name){if(declaration.hasAttribute(name))return declaration.getAttribute(name);for(Node n=declaration.getFirstChild();n!=null;n=n.getNextSibling())if(n instanceof Element child&&child.getTagName().equals(name))return child.getTextContent().trim();return "";}
	/**
	 * Only library declarations that sit in a BindingList, optionally wrapped in an "elements"
	 * element, inside an fx:define directly under the root are checked; all others are ignored.
	 */
	private List<BindingMetadata.Problem> validate(Document doc,List<String> imports,Set<String> ids,ConverterDiscovery converters,List<String> commands)throws Exception{
		ArrayList<BindingMetadata.Problem> problems=new ArrayList<>(selectionProblems);problems.addAll(owner.problems);HashSet<String> occupied=new HashSet<>();TreeSet<String> commandControls=new TreeSet<>();NodeList nodes=doc.getElementsByTagName("*");
		for(int i=0;i<nodes.getLength();i++){Element e=(Element)nodes.item(i);if((library(e,"DirectBinding",imports)||library(e,"ComputedBinding",imports)||library(e,"CommandBinding",imports)||library(e,"Repeat",imports))){Node parent=e.getParentNode();if(parent instanceof Element p&&p.getTagName().equals("elements"))parent=p.getParentNode();if(!(parent instanceof Element list&&library(list,"BindingList",imports)&&list.getParentNode() instanceof Element define&&FX.equals(define.getNamespaceURI())&&"define".equals(define.getLocalName())&&define.getParentNode()==doc.getDocumentElement()))continue;
			// A Repeat with child elements only gets a review warning. Otherwise each pane may
			// host one Repeat, and RepeatDiscovery checks its collection and component.
			if(library(e,"Repeat",imports)){String pane=e.getAttribute("pane");boolean nested=false;for(Node n=e.getFirstChild();n!=null;n=n.getNextSibling())if(n instanceof Element)nested=true;
				if(nested)problems.add(new BindingMetadata.Problem(pane,"children","WARNING","Nested Repeat requires Source review"));else{if(!occupied.add("Repeat:"+pane))problems.add(new BindingMetadata.Problem(pane,"children","ERROR","Duplicate Repeat pane"));problems.addAll(repeats.validate(pane,e.getAttribute("collection"),e.getAttribute("component")));}continue;}
			// The key "control.property" is shared with targetTypes, and it lets the duplicate and
			// command-conflict checks see every declared endpoint.
			String control=propertyValue(e,"control");String property=propertyValue(e,"property");String key=control+"."+property;
			// Checks that a command binding targets a known button or menu item, uses a
			// single-segment Command path, is not repeated and does not clash with an existing
			// onAction handler.
			if(library(e,"CommandBinding",imports)){String path=propertyValue(e,"path");if(!ids.contains(control))problems.add(new BindingMetadata.Problem(control,"command","ERROR","Unknown Command target fx:id: "+control));else if(!commandTarget(controlTypes.get(control)))problems.add(new BindingMetadata.Problem(control,"command","ERROR","Command target must be a ButtonBase or MenuItem: "+control));if(path.isBlank()||path.contains("."))problems.add(new BindingMetadata.Problem(control,"command","ERROR","Expected a simple Command path: "+path));else if(!commands.contains(path))problems.add(new BindingMetadata.Problem(control,"command","ERROR","Unknown Command path: "+path));if(!commandControls.add(control))problems.add(new BindingMetadata.Problem(control,"command","ERROR","Duplicate Command binding for disable and onAction"));if(actionHandlers.contains(control))problems.add(new BindingMetadata.Problem(control,"command","ERROR","Command conflicts with existing onAction handler"));continue;}
			// The duplicate check runs before the nesting check, so even nested declarations
			// reserve their endpoint.
			if(!occupied.add(key))problems.add(new BindingMetadata.Problem(control,property,"ERROR","Duplicate binding target"));
			boolean nested=false;for(Node n=e.getFirstChild();n!=null;n=n.getNextSibling())if(n instanceof Element)nested=true;if(nested){problems.add(new BindingMetadata.Problem(control,property,"WARNING","Nested declaration requires Source review"));continue;}
			// A computed binding needs a known control with a writable discovered property; the
			// method itself is checked by the owner against the target type.
			if(library(e,"ComputedBinding",imports)){TargetType target=targetTypes.get(key);if(!ids.contains(control))problems.add(new BindingMetadata.Problem(control,property,"ERROR","Unknown control: "+control));else if(target==null)problems.add(new BindingMetadata.Problem(control,property,"ERROR","No discoverable JavaFX property: "+key));else if(!target.writable())problems.add(new BindingMetadata.Problem(control,property,"ERROR","Computed target requires a writable JavaFX Property"));else{BindingMetadata.Problem problem=owner.validate(control,property,e.getAttribute("method"),target.type());if(problem!=null)problems.add(problem);}continue;}
			String path=e.getAttribute("path");String direction=e.getAttribute("direction");String converter=e.getAttribute("converter");
			// The converter is dropped after warning, so the remaining checks judge the binding as
			// the runtime will run it.
			if(!converter.isEmpty()&&bypassesConverter(path)){problems.add(new BindingMetadata.Problem(control,property,"WARNING","Runtime bypasses Converters for complex and collection Attributes"));converter="";}
			String severity="",message="";Class<?> source=paths.get(path);TargetType target=targetTypes.get(key);
			// The first failing check decides. A missing property is a WARNING if that control's
			// type failed to load, and an unknown path is a WARNING when the model is incomplete.
			// A converter decides compatibility by itself. Otherwise boxed types must fit in each
			// requested direction: "view" needs the target to accept the source, "model" the
			// reverse, "both" needs both.
			if(!Set.of("view","model","both").contains(direction)){severity="ERROR";message="Invalid direction";}
			else if(!ids.contains(control)){severity="ERROR";message="Unknown control: "+control;}
			else if(target==null){severity=diagnostics.stream().anyMatch(d->d.startsWith(control+":"))?"WARNING":"ERROR";message="No discoverable JavaFX property: "+key;}
			else if(!target.writable()){severity="ERROR";message="Runtime requires a writable JavaFX Property";}
			else if(readOnlySources.contains(path)&&!direction.equals("view")){severity="ERROR";message="Read-only source "+path+" requires direction=view";}
			else if(source==null){severity=incompleteModel?"WARNING":"ERROR";message="Unknown or unresolved Model path: "+path;}
			else if(owner.dynamicProperties||owner.unknownController){severity="WARNING";message="Unresolved ViewModel selection or dynamic property resolver requires runtime validation";}
			else if(!converter.isEmpty()){BindingMetadata.Converter c=converters.check(converter,source,target.type(),direction);if(!c.status().equals("COMPATIBLE")){severity=c.status().equals("UNVERIFIED")?"WARNING":"ERROR";message=converter+": "+c.reason();}}
			else if(knownListPair(path,target,direction)){if(listElements.get(path)!=target.listElement()){severity="ERROR";message="Observable list element types differ.";}}
			else if(disjointCollectionTypes(source,target.type())){severity="ERROR";message="Collection and scalar types cannot be directly bound.";}
			else if(target.type()==null||source==Object.class||target.type()==Object.class||Collection.class.isAssignableFrom(source)||Collection.class.isAssignableFrom(target.type())||Map.class.isAssignableFrom(source)||Map.class.isAssignableFrom(target.type())){severity="WARNING";message="Value types require additional metadata. Declare concrete types on the model and the fx:id controller field.";}
			else{Class<?> a=box(source),b=box(target.type());if((!direction.equals("model")&&!b.isAssignableFrom(a))||(!direction.equals("view")&&!a.isAssignableFrom(b))){severity="ERROR";message="Incompatible value types; select a compatible Converter";}}
			// At most one problem is reported per direct binding declaration.
			if(!severity.isEmpty())problems.add(new BindingMetadata.Problem(control,property,severity,message));}}
		// Runs after all declarations are seen, so a disable or onAction binding on a command
		// control is caught whichever comes first in the document.
		for(String control:commandControls)for(String endpoint:List.of("disable","onAction"))if(occupied.contains(control+"."+endpoint))problems.add(new BindingMetadata.Problem(control,"command","ERROR","Command conflicts with another binding for "+endpoint));return problems;}
	/**
	 * Matches a fully qualified tag, or a simple tag that resolves through imports to that library
	 * class; any resolution failure means no match.
	 */
	private boolean library(Element e,String simple,List<String> imports){String name="de.welredex.fx.view."+simple;if(e.getTagName().equals(name))return true;if(!e.getTagName().equals(simple))return false;try{return resolve(e,imports).getName().equals(name);}catch(Exception|LinkageError ignored){return false;}}
	/**
	 * Walks from the element itself up through its ancestors, so an fx:define element counts as
	 * defined too.
	 */
	private static boolean defined(Element e){for(Node n=e;n instanceof Element a;n=n.getParentNode())if(FX.equals(a.getNamespaceURI())&&a.getLocalName().equals("define"))return true;return false;}
	/**
	 * fx:root resolves through its type attribute, and dotted names load directly. A simple name
	 * must resolve to exactly one class across the imports, for example "javafx.scene.control.*"
	 * plus "Button". No match or an ambiguous match throws ClassNotFoundException.
	 */
	private Class<?> resolve(Element e,List<String> imports)throws Exception{String tag=e.getTagName();if(FX.equals(e.getNamespaceURI())&&e.getLocalName().equals("root"))tag=e.getAttribute("type");if(tag.contains("."))return load(tag);HashSet<Class<?>> candidates=new HashSet<>();
		for(String imp:imports)try{if(imp.endsWith(".*"))candidates.add(load(imp.substring(0,imp.length()-1)+tag));else if(imp.endsWith("."+tag))candidates.add(load(imp));}catch(ClassNotFoundException ignored){}
		if(candidates.size()!=1)throw new ClassNotFoundException("No unique import for "+tag);return candidates.iterator().next();}
	/**
	 * Tries getX and then isX, returning the first public instance non-void return type; "text"
	 * checks getText then isText, and null means no getter.
	 */
	private static Class<?> valueType(Class<?> control,String name){String suffix=Character.toUpperCase(name.charAt(0))+name.substring(1);for(String prefix:List.of("get","is"))try{Method m=control.getMethod(prefix+suffix);if(!Modifier.isStatic(m.getModifiers())&&m.getReturnType()!=void.class)return m.getReturnType();}catch(NoSuchMethodException ignored){}return null;}
	/**
	 * Maps each primitive to its wrapper so assignability checks work; void and other classes come
	 * back unchanged.
	 */
	static Class<?> box(Class<?> c){if(!c.isPrimitive())return c;return Map.<Class<?>,Class<?>>of(int.class,Integer.class,long.class,Long.class,double.class,Double.class,float.class,Float.class,boolean.class,Boolean.class,byte.class,Byte.class,short.class,Short.class,char.class,Character.class).getOrDefault(c,c);}
	/**
	 * Value type, or null when unresolved, plus whether the accessor returns a writable Property
	 * and the observable list element if any.
	 */
	private record TargetType(Class<?> type,boolean writable,Class<?> listElement){}
}
