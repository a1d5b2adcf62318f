package com.bea.workshop.common.template.core;

import com.bea.wlw.template.ITemplateBean;
import com.bea.wlw.template.exceptions.GenerationFailedException;
import com.bea.workshop.common.template.core.internal.INoValidationTemplateBean;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.common.velocity.engine.VelocityEngineFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Service that provides access to the generation-specific
 * configuration information from the Velocity templates
 * configurations that are registered via the plugin.xml extension point
 *
 */
public class TemplateService {
	
	/**
	 * Static so that the inner classes and the nested exception share it for their messages.
	 */
	private static final ResourceLoader _resourceLoader = new ResourceLoader(TemplateService.class);

	
	/// SCHEMA IDS FOR THE .exsd EXTENSION POINTS PROVIDED BY THE 
	/// TEMPLATE SERVICE PLUGIN
	
	
	/**
	 * Template service extension point id
	 */
	public static final String TEMPLATE_SERVICE_EXTENSION_POINT_ID = 
			"com.bea.workshop.common.template.core.CodeTemplate";
	
	
	// EngineConfig mark-up
	/**
	 * Element that holds engine configuration info
	 */
	public static final String ELEMENT_ENGINECONFIG = "engineconfig";
	/**
	 * Attribute which holds the engine configuration id
	 */
	public static final String ELEMENTATTR_ENGINECONFIG_ID = "id";
	/**
	 * Element that holds value of property defined by the
	 * varprop element
	 */
	public static final String ELEMENT_PCDATA = "pcdata";
	/**
	 * Attribute of pcdata that holds the property value.
	 */
	public static final String ELEMENTATTR_PCDATA_VALUE = "value";
	/**
	 * Element that holds all info defined on template in plugin.xml file.
	 */
	public static final String ELEMENT_TEMPLATE = "template";
	/**
	 * Attribute which stores engine configuration id to identify that
	 * instances engine configuration element
	 */
	public static final String ELEMENTATTR_TEMPLATE_ENGINCONFIGID = "engineConfigID";
	/**
	 * Attribute which stores template file path
	 */
	public static final String ELEMENTATTR_TEMPLATE_FILE = "file";
	/**
	 * Attribute which stores template id.
	 */
	public static final String ELEMENTATTR_TEMPLATE_ID= "id";
	/**
	 * Attribute for referencing template by name
	 */
	public static final String ELEMENTATTR_TEMPLATE_NAME = "name";
	/**
	 * Element that stores property name and value pair
	 */
	public static final String ELEMENT_VARPROP = "varprop";
	/**
	 * Attribute which stores the property name
	 */
	public static final String ELEMENTATTR_VARPROP_NAME = "name";

	/**
	 * Name of getAdapter(...) method as defined in Eclipse's
	 * IAdaptable interface.  Used by the verifyMethods method
	 * to skip this method when verifying ICodeGenBeans
	 */
	private static final String METHOD_NAME_IADAPTABLE_GETADAPTER = "getAdapter";
	
	/**
	 * Name of getClass() method.  Used by the verifyMethods method
	 * to skip this method when verifying ICodeGenBeans
	 */
	private static final String METHOD_NAME_OBJECT_GETCLASS = "getClass";
	/**
	 * System independent line separator. 
	 */
	private static final String NEWLINE = "\n";
	
	/**
	 * This array encapsulates the properties and paths associated with the 
	 * properties that are located on the engine configuration extension
	 * point.  The paths refer to things like template directories and are NOT
	 * resolved when the plugin.xml file is read.  In order to be resolved,
	 * they need to be replaced with the appropriate local file path inside
	 * the contributing plugin.  This array acts a list of the properties
	 * that need to be resolved and will be tested against all properties
	 * defined in all plugin.xml files.
	 */
	private static final String[] PROPERTIES_TO_RESOLVE ={
			"file.resource.loader.path"
	};
	/**
	 * Singleton instance.
	 */
	private static TemplateService _instance = null;

	/**
	 * Collection of engine configurations.
	 *
	 * Map key=String configID, value: Velocity engine objects from contribution 
	 * points
	 */
	private Map<String, VelocityEngine> _engineConfigurations;
	/**
	 * Collection of ICodegenTemplate contributions via codeTemplate 
	 * extension point.
	 * 
	 * Map key=String templateID, value={@link TemplateInstance} contribution
	 * via: codeTemplate
	 */
	private Map<String, TemplateInstance> _templates = new HashMap<String, TemplateInstance>();

	/**
	 * Initialize the data model the first time the instance is requested
	 */
	private TemplateService() {
		_engineConfigurations = new HashMap<String, VelocityEngine>();
		// get extension registry
		IExtensionRegistry extensionReg = Platform.getExtensionRegistry();
		// get configuration elements 
		IConfigurationElement[] contributions = extensionReg
				.getConfigurationElementsFor(
						TemplateService.TEMPLATE_SERVICE_EXTENSION_POINT_ID);
		
		// Engine configurations are registered first so that the templates
		// can look up their engine by configuration id
		
		// Register engines
		for (IConfigurationElement nextElement : contributions) {
			String elementName = nextElement.getName();
			if (elementName.equals(ELEMENT_ENGINECONFIG)) {
				registerEngineConfig(nextElement);
			}
		}
		// Register templates
		for (IConfigurationElement nextElement : contributions) {
			String elementName = nextElement.getName();
			if (elementName.equals(ELEMENT_TEMPLATE)) {
				registerTemplate(nextElement);
			}
		}
	}
	/**
	 * Build the map of property id/value pairs that are associated with this
	 * instances configuration element.
	 * 
	 * Preconditions: 
	 *           root.getName() == "pcdata" || root.getName() == "varprop" || 
	 *           root.getName() == "engineconfig"
	 *           
	 * @param root the element to search downward from
	 * @param propertyKey key built from the ancestors of root
	 * @param io_propertyDefs properties collected so far
	 * @return properties for the sub-tree rooted at root.
	 */
	private Properties buildEngineProperties(IConfigurationElement root, 
			String propertyKey, Properties io_propertyDefs) {
 		
		assert(root != null);
		
		// termination test - pcdata
		String elementName = root.getName();
		// A pcdata ends the branch and stores its value under the key built by its ancestors. A
		// pcdata directly under engineconfig uses the empty key, and a later pcdata with the same
		// key replaces an earlier one. Properties rejects null values, so the value attribute must
		// be present.
		if (elementName.equals(ELEMENT_PCDATA)) {
			io_propertyDefs.put(propertyKey, root.getAttribute(ELEMENTATTR_PCDATA_VALUE));
			return io_propertyDefs;
		}
		
		// Generate the root property key
		String rootKey = elementName;
		// Any other element name is used as its own key segment.
		if (elementName.equals(ELEMENT_VARPROP)) {
			rootKey = root.getAttribute(ELEMENTATTR_VARPROP_NAME);
		}
		else if (elementName.equals(ELEMENT_ENGINECONFIG)) {
			rootKey ="";
		}
		
		// calculate new string for recursive calls
		String newKey = propertyKey;
		// The dot is added only after a non-empty prefix, so top-level keys have no leading dot.
		if (newKey.length() > 0) {
			newKey += ".";
		}
		// Example: engineconfig > varprop name="file" > varprop name="resource.loader.path" >
		// pcdata value="templates" stores "templates" under "file.resource.loader.path". The
		// engineconfig level adds no segment.
		newKey += rootKey;
		
		Properties updatedProps = io_propertyDefs;

		// recursive termination test - no children
		IConfigurationElement[] children = root.getChildren();
		for (int i=0; i<children.length; i++) {
			updatedProps = buildEngineProperties(children[i], newKey, updatedProps);			
		}
		// The same Properties object is passed through every call, and the return value is that
		// argument, filled in.
		return updatedProps;
	}

	/**
	 * Evaluates the given string relative to the passed
	 * {@link ITemplateBean} object descriptor.  
	 * 
	 * @param  input template text to evaluate
	 * @param  objectDescriptor describing the base context of the template.
	 * @return a new string if processing is successful
	 * @throws GenerationFailedException if generating the string fails
	 */
	public static String evaluate(String input, ITemplateBean objectDescriptor) 
			throws GenerationFailedException {
		StringWriter writer = new StringWriter();
		StringReader reader = new StringReader(input);
		evaluate(reader, objectDescriptor, writer);
		return writer.toString();
	}


	
	
    /**
     * 
     * Evaluates the template text read from input relative to the passed
     * object descriptor and writes the result to io_writer.
     * 
     */
    public static void evaluate(Reader input, 
                                ITemplateBean objectDescriptor, 
                                Writer           io_writer  )
        throws GenerationFailedException
    {
      // A default engine is built per call. The text comes from input, so no file loader path is
      // configured.
      VelocityEngine  engine        = new VelocityEngine();
      VelocityContext context       = new VelocityContext();
      
      context.put(objectDescriptor.getContextID(), objectDescriptor);
      
      try {
        engine.init();
        
        // The context ID is both the key the template uses for the bean and the log tag Velocity
        // reports on errors.
        engine.evaluate ( context, io_writer, 
                          objectDescriptor.getContextID(), input) ;                 
      }
      catch (Exception e) {
        // Every failure, including engine initialization, surfaces as GenerationFailedException.
        throw new GenerationFailedException (e);
    
      }      
    }


    /**
     * 
     * Applies the registered template with the given id and writes the
     * result to io_writer.
     * 
     */
    public static void generate(String       templateID, 
                                ITemplateBean objectDescriptor, 
                                StringWriter io_writer)
        throws GenerationFailedException
    {
      // The first call builds the singleton. An unregistered id is reported as an exception, not
      // as empty output.
      TemplateInstance instance = TemplateService.get()._templates.get (templateID);
      
      if (instance != null) {
        instance.applyContext (objectDescriptor, io_writer);
      }
      else {
        String message = _resourceLoader.
          resource("exception.template.couldNotApplyTemplate",
                   new Object[]{templateID });         
        
        throw new GenerationFailedException(message);
      }
    }

    /**
     * 
     * Applies the registered template with the given id and returns the
     * result.
     * 
     */
    public static String generate(String       templateID, 
                                ITemplateBean objectDescriptor)
        throws GenerationFailedException
    {
      StringWriter writer = new StringWriter();
        
      generate (templateID, objectDescriptor, writer);
      
      return writer.toString();
    }


    /**
     * 
     * Applies the template file at the given path and writes the result
     * to io_writer.
     * 
     */
    public static void generate (IPath             templateFilePath, 
                                 ITemplateBean        objectDescriptor, 
                                 StringWriter      io_writer)
        throws GenerationFailedException
    {
      ArrayList<ITemplateBean> objectDescriptorList = new ArrayList<ITemplateBean>();
    
      // A null bean yields an empty list, so the template is merged with no context beans.
      if (objectDescriptor != null) objectDescriptorList.add(objectDescriptor);

      generate (templateFilePath, objectDescriptorList, io_writer);
    
    }

    /**
     * 
     * Applies the template file at the given path and returns the result.
     * 
     */
    public static String generate(IPath templateFilePath, 
                                ITemplateBean objectDescriptor)
        throws GenerationFailedException
    {
        StringWriter writer = new StringWriter();
        
        generate(templateFilePath, objectDescriptor, writer);
        
        return writer.toString();
    }


   
    /**
     * 
     * Applies the template file at the given path to all of the passed
     * beans and writes the result to io_writer.
     * 
     */
    public static void generate ( IPath                  templateFilePath, 
                                  Collection<? extends ITemplateBean>       objectDescriptorList, 
                                  StringWriter           io_writer  )
        throws GenerationFailedException
    { 
      TemplateInstance    instance     = 
          TemplateService.get().makeSingleInstance (templateFilePath);
     
      if (instance != null) {
        instance.applyContext (objectDescriptorList, io_writer);
      }
      else {
        String message = _resourceLoader.
          resource("exception.template.couldNotApplyTemplate",
                   new Object[]{templateFilePath.toString() });     
        
        throw new GenerationFailedException(message);
      }
    }
    
	/**
	 * returns the singleton instance to this object
	 * @return Instance to this object
	 */
	public static synchronized TemplateService get() {
		if (_instance == null) {
			// The extension registry is read only here, so contributions that appear after the
			// first call are never seen.
			_instance = new TemplateService();
		}
		return _instance;
	}
	
	/**
	 * Creates an instance of the {@link TemplateInstance} object
	 * that corresponds to the passed path.
	 * 
	 * @param fileTemplatePath the path to the template used in 
	 *         generation
	 * @return instance that corresponds to the path
	 */
	private TemplateInstance makeSingleInstance (IPath fileTemplatePath) 
		throws GenerationFailedException
	{
		
		// Example: "a/b/t.vm" gives the loader path "a/b" and the template name "t.vm".
		IPath rootPath      = fileTemplatePath.removeLastSegments(1);
		String templateName = fileTemplatePath.segment(fileTemplatePath.segmentCount()-1);
		
		// A new engine is built on every call. The instance is not stored in _templates, so file
		// templates are not cached.
		VelocityEngine engine = new VelocityEngine();
		engine.setProperty ("file.resource.loader.path", 
		                    rootPath.toString());
		
		try {
		  engine.init();
		}
		catch (Exception e) {
		  String message = 
		    _resourceLoader.resource("exception.template.initializationFailed", 
		                             new Object[] {fileTemplatePath.toString()}); 
		  
		  LoggingService.logWarning(TemplateServicePlugin.getDefault(), 
		                            message);
		  
		  // Only the cause's message is passed on; the cause itself is not chained.
		  throw new GenerationFailedException (e.getLocalizedMessage());
		}
		
		TemplateInstance instance = new TemplateInstance ("id." + fileTemplatePath.toString(), 
		                                                  templateName,
		                                                  engine);
		
		return instance;
	}
	
	/**
	 * Registers the engine configurations 
	 * @param configElement Template configuration extension point element from plugin.xml
	 */
	private void registerEngineConfig(IConfigurationElement configElement) {
		// The first contribution with a given id wins, and later ones with that id are ignored. An
		// engine that fails to build is never stored, so a later contribution with the same id is
		// tried.
		String engineConfigID= configElement.getAttribute(ELEMENTATTR_ENGINECONFIG_ID);
		VelocityEngine instance = _engineConfigurations.get(engineConfigID);
		if (instance == null) {
			Properties configProps = this.buildEngineProperties(configElement, "", new Properties());
			IExtension caller = configElement.getDeclaringExtension();
			try {
				Properties resolvedProps = resolvePaths( configProps, caller );
				instance = VelocityEngineFactory.makeEngine(resolvedProps);
				_engineConfigurations.put(engineConfigID,instance);				
			}
			catch (MissingTemplateDirectoryException mtde) {
			  LoggingService.logWarning(TemplateServicePlugin.getDefault(),
				               mtde.getLocalizedMessage());
			  
			  // With assertions enabled, this throws out of the constructor and _instance stays
			  // null, so the next get() builds the service again. Without assertions the warning
			  // is the only effect.
			  assert (false) : mtde.getLocalizedMessage();
			}
			catch (Exception e) {	
			  String message = _resourceLoader.
			    resource("exception.engine.initializationFailed",
			             new Object[]{engineConfigID.toString()});         
			  
			  // Other failures are logged, and the id is left unregistered.
			  LoggingService.logException (TemplateServicePlugin.getDefault(),
			                               e, message);
			}
		}
	}
	/**
	 * Registers the template element under its template id.
	 * 
	 * @param templateElement Template contribution extension point element from plugin.xml
	 */
	private void registerTemplate (IConfigurationElement templateElement ) {
	  TemplateInstance entry = new TemplateInstance(templateElement);
	  
	  // A later template with the same id replaces an earlier one.
	  _templates.put (entry.getID(), entry);
	}
	
 	
    private class MissingTemplateDirectoryException extends Exception {
    	
    	private static final long serialVersionUID = 1L;

	    public MissingTemplateDirectoryException 
	                (IPath rawPath, Bundle bundle) 
	    {
	      super (_resourceLoader.resource("exception.engine.missingTemplateDirectory", 
	                                      new Object[] { rawPath.toPortableString(),
	                                                     bundle.getSymbolicName()
	                                                   }
	                                      )
	      ); 
	    }
    }

	/**
	 * iterates over all properties defined in the array
	 * PROPERTIES_TO_RESOLVE and replaces the value of the property
	 * with the absolute local file path of that location inside the
	 * plugin that declares the extension.
	 * @param io_rawProps Properties to be resolved
	 * @param caller IExtension object that defines the engine and
	 * 	             templates
	 * @return ref to io_rawProps
	 */
	private Properties  resolvePaths(Properties io_rawProps, 
	                                 IExtension caller) 
	  throws MissingTemplateDirectoryException 
	{
	  
		String pluginID = caller.getNamespaceIdentifier();
		Bundle bundle = Platform.getBundle(pluginID);	
		
		// Only the keys listed in PROPERTIES_TO_RESOLVE are rewritten; all other properties pass
		// through unchanged.
		for (String nextProp : PROPERTIES_TO_RESOLVE) {
			String nextPath = io_rawProps.getProperty(nextProp);
			if (nextPath != null) {
				Path rawPath = new Path(nextPath);
			    URL templateDir = FileLocator.find(bundle, rawPath, null);
			    if (templateDir != null) {
			    	try {
						// The bundle-relative entry is turned into a local file URL, because the
						// file resource loader needs a real directory. If this fails, the error is
						// logged and the raw value is kept.
						URL localURL = FileLocator.toFileURL(templateDir);
						io_rawProps.put(nextProp, localURL.getPath());
					} catch (IOException ioe) {
					  LoggingService.logException(TemplateServicePlugin.
					                                getDefault(), ioe);
					}
			    }
			    else {
			      // A configured directory that is not in the declaring bundle aborts this
			      // engine's registration.
			      throw new MissingTemplateDirectoryException (rawPath, bundle);
			    }
			    
			}
		}
		
		return io_rawProps;
	}
	
	
  /**
   * Defines and encapsulates all of the information associated
   * with the contribution to the extension point codeTemplate located
   * in the plugin.xml associated with this plugin.
   *
   */
  private class TemplateInstance {

    // engine used to merge the template
    private VelocityEngine _engine = null;
    // id of the instance
    private String _id;
    // indicates the path to template as defined in the plugin.xml file
    private String _templatePath;
    
    public TemplateInstance (String id, 
                             String path, 
                             VelocityEngine engine)
    {
      _id           = id;
      _templatePath = path;
      _engine       = engine;
    }

    
    public TemplateInstance (IConfigurationElement templateElement) {
      _id           = templateElement.getAttribute(ELEMENTATTR_TEMPLATE_ID);
      _templatePath = templateElement.getAttribute(ELEMENTATTR_TEMPLATE_FILE);
      
      String engineConfigID   = templateElement.getAttribute(ELEMENTATTR_TEMPLATE_ENGINCONFIGID);
      // The engine is looked up once, when the template is registered. This relies on the
      // constructor registering all engines first.
      _engine =  _engineConfigurations.get(engineConfigID);
 
    }
    private void addCheckedType(List<CompoundClass> checkedTypes, CompoundClass clazz) {
      if (!checkedTypes.contains(clazz)) {
        checkedTypes.add(clazz);
      }  
    }
    private void addIllegalType(List<CompoundClass> illegalTypes, CompoundClass clazz) {
      if (!illegalTypes.contains(clazz)) {
        illegalTypes.add(clazz);
      }  
    }

    /**
     * Create context that is associated with this object.
     * 
     * This method creates the abstraction referred to as a VelocityContext.
     * The velocity context provides velocity scripts access to the objects
     * referenced by the expressions.  
     * 
     * Preconditions: command is initialized.
     *  
     */
    public void applyContext(ITemplateBean command, StringWriter io_writer)
      throws GenerationFailedException
    {
      ArrayList<ITemplateBean> contextBeans = new ArrayList<ITemplateBean>();
    
      if (command != null) contextBeans.add (command);
      
      applyContext (contextBeans, io_writer);
    }

    /**
     * Create context that is associated with this object.
     * 
     * This method creates the abstraction referred to as a VelocityContext.
     * The velocity context provides velocity scripts access to the objects
     * referenced by the expressions.  
     * 
     * Preconditions: commands is initialized.
     *  
     */
    public void applyContext(Collection<? extends ITemplateBean> contextBeans, 
                             StringWriter io_writer  )
         throws GenerationFailedException
    {
        
      // An engine is null when its engineConfigID was unknown or its engine failed to build. That
      // problem only surfaces here, when the template is applied.
      if (_engine == null) {
        String message = _resourceLoader.
          resource("exception.engine.notFound",  
                   new Object[] {_templatePath});              
         
        throw new GenerationFailedException( message );          
      }
      
      
      StringBuffer validationMessage = new StringBuffer ();    
      // Every bean is validated before anything is merged, so one invalid bean stops generation
      // and nothing is written.
      for (ITemplateBean nextBean : contextBeans) {
        if (!isBeanValid (nextBean, validationMessage)) {
          throw new GenerationFailedException(validationMessage.toString() );
        } // end failed bean validation if block
      }      
      // end iteration over bean collection

      try {
        // This value is read only for the debug log.
        String property = (String) _engine.getProperty ("file.resource.loader.path");
        LoggingService.logDebug(TemplateServicePlugin.getDefault(),
                                "File resource loader path for runtime engine: " + property);
        
        // _templatePath is resolved through the engine's configured resource loaders, and any
        // failure to find it is wrapped below.
        Template template = _engine.getTemplate( _templatePath );
        VelocityContext context = new VelocityContext();
        
        for (ITemplateBean nextBean : contextBeans) {
          String  nextContextID = nextBean.getContextID();
          // Beans that share a context ID overwrite each other; the last one in iteration order is
          // the one the template sees.
          context.put (nextContextID, nextBean);
        }
        //end iteration over list 
        template.merge(context, io_writer);
      }
      catch (Exception e) {
          throw new GenerationFailedException( e );          
      }
    }
    /**
     * verify the type hierarchy rooted at the passed in Class object.  
     * Return <code>true</code> 
     * until we have a better idea of what to do in the face of problems...
     * @param   clazz bean to start verification at
     * @return  <code>true</code>
     */
    private <T> boolean assertVerifyClass(Class<T> clazz) {
      StringBuffer msg =  new  StringBuffer ("\n\n*** Bean : " + clazz + " : failed verification ***\n\n");
      String               s = "\n*** Only ICodeGenBeans, Strings, primitives, and primitive wrappers are allowed ***\n";
      
      // Lists are used so that contains() relies only on equals. CompoundClass.hashCode asserts,
      // so these values must not go into hash-based collections.
      List<CompoundClass>    illegalTypes = new ArrayList<CompoundClass> ();
      List<CompoundClass>    checkedTypes = new ArrayList<CompoundClass> ();
      
      verifyClass (clazz, illegalTypes, checkedTypes, msg);
      
      // The assertion message is the verification log with the summary line appended.
      assert (illegalTypes.size() == 0) : msg.append(s);

      return true;
    }
    
    private Type[] getActualTypes (Field field) {
      return getActualTypes (field.getGenericType());
    }
    
    private Type[] getActualTypes (Method method) {
      return getActualTypes (method.getGenericReturnType());
    }
    
    private Type[] getActualTypes (Type type) {
      if (type instanceof ParameterizedType) {
        Type[] types = ((ParameterizedType)type).getActualTypeArguments();
        // Empty argument arrays are returned as null, so callers treat the type as raw. A
        // List<String> field yields [String]; a String field yields null.
        return (types != null && types.length > 0) ? types : null;
      }
      return null;
    }
    
    /**
     * @return the id of this template instance
     */
    public String getID() {
      return _id;
    }
    private boolean isBeanValid (     ITemplateBean  templateBean, 
                                  StringBuffer validationMessage) {
      // check the passed object
      if (templateBean == null) return true; 

      // The bean dumps itself before the failure message is built. Only this bean's message is
      // recorded, because the caller throws on the first failure.
      if (templateBean != null && !templateBean.isValid()) {
        templateBean.dump();
                
        validationMessage.append ("Bean: " + templateBean.getClass() + 
                                  "\nfailed validate() check");

        return false;
      } // end failed bean validation

      // the class verification only runs when assertions are enabled
      if (!(templateBean instanceof INoValidationTemplateBean)) 
      {
        // assertVerifyClass always returns true. A failing bean trips the assert inside it, whose
        // message lists the illegal types.
        assert assertVerifyClass (templateBean.getClass());
      }
      return true;
    }
    /**
     * wade through the parameterized types, checking legality of 
     * component classes, stopping if it finds an illegal component.
     * @param clazz
     * @param illegalTypes
     * @param checkedTypes
     * @param msg
     * 
     * recursively, check the component class.
     */
    private boolean isLegal(CompoundClass      clazz, 
                            List<CompoundClass>    illegalTypes, 
                            List<CompoundClass>    checkedTypes,
                            StringBuffer            msg) 
    {
      Class rawType = clazz.getRawType();
      
      if (Collection.class.isAssignableFrom(rawType) ||
          Iterator.class.isAssignableFrom(rawType)    ) 
      {
        Type[] actualTypes = clazz.getActualTypes();
        boolean allLegal = true;
        // A raw collection or iterator has no element type to check and is illegal.
        if (actualTypes == null) return false;
        
        // only the first type argument is checked
        for (int i=0; i<actualTypes.length; i++) { 
          Type actualType = actualTypes[i];
          
          // type could be parameterized, check further
          if (actualType instanceof ParameterizedType) {
            // Nested parameterized arguments are illegal, for example List<List<String>>.
            msg.append ("\n\t\t--> illegal nested parameterized type: " + 
                        actualType + "\n");
            
            return false;
          }
          assert (actualType instanceof Class) :
              " FAILURE WHILE VALIDATING BEAN - " + actualType.toString() + 
              " not a class\nMSG UP TO THIS POINT IS:\n" + msg;

          Class<?> casted = Class.class.cast(actualType);
          // The element class is checked, and if it is legal, its own methods and fields are
          // verified too.
          CompoundClass cc = new CompoundClass(casted, null);
          if (!isLegal(cc, illegalTypes, checkedTypes, msg)) {
            msg.append ("\n\t\tIllegal parameterized type: " + 
                        actualType.getClass() +"\n");
            
            allLegal = false;
            addIllegalType(illegalTypes, cc);
            addCheckedType(checkedTypes, cc);
          }
          else {
            verifyClass(cc, illegalTypes, checkedTypes, msg);
          }
          return allLegal;
        }
        return true;
      }
      // check other recognized types that indicate legality
      if (ITemplateBean.class.isAssignableFrom(rawType)) return true;
      if (IPath.class.isAssignableFrom(rawType)) return true;

      // Any other type is legal only if it is a primitive, void, String, a wrapper, IPath, or an
      // array of these.
      return !shouldVerifyClass (rawType);  // check all the rest for legality
    }
    /**
     * TODO: Evaluate this method and see if Class.isArray() can be used instead?
     * 
     * @param   c class object to evaluate
     * @return  <code>boolean</code> 
     * <li> <code>true</code>   if the class needs to be verified
     * <li> <code>false</code>  for primitives, void, String, primitive wrappers,
     *                          IPath, and arrays of primitives, String and
     *                          primitive wrappers
     */
     private boolean shouldVerifyClass(Class c) {
      if (c.isPrimitive() || c == void.class) return false;

      if (c == boolean[].class  ||
          c == char[].class     ||
          c == byte[].class     ||
          c == short[].class    ||
          c == int[].class      ||
          c == long[].class     ||
          c == float[].class    ||
          c == double[].class   ) return false;
      
      if (c == String.class    ||
          c == Boolean.class   ||
          c == Character.class ||
          c == Byte.class      ||
          c == Short.class     ||
          c == Integer.class   ||
          c == Long.class      ||
          c == Float.class     ||
          c == Double.class    ) return false;

      if (c == String[].class    ||
          c == Boolean[].class   ||
          c == Character[].class ||
          c == Byte[].class      ||
          c == Short[].class     ||
          c == Integer[].class   ||
          c == Long[].class      ||
          c == Float[].class     ||
          c == Double[].class    ) return false;
      
      if (c == IPath.class   ) return false;
      return true;
    }
    
    private boolean startsWithJavaUtil(CompoundClass clazz) {
    	if (clazz.getRawType().getName().startsWith(JAVA_UTIL))
    		return true;
    	return false;
    }
    
    private static final String JAVA_UTIL = "java.util.";
   
    /**
     * preconditions: the class does NOT implement collection !!
     * @param clazz
     * @param illegalTypes
     * @param checkedTypes
     * @param msg
     */
    private <T> void verifyClass(Class<T> clazz, 
                                 List<CompoundClass> illegalTypes, 
                                 List<CompoundClass> checkedTypes, 
                                 StringBuffer msg)
    {
      // A class with type variables, such as Foo<T>, is rejected outright. It is recorded with its
      // type variables as arguments and is not added to checkedTypes.
      if (clazz.getTypeParameters().length > 0) { 
        addIllegalType(illegalTypes,
                       new CompoundClass(clazz, clazz.getTypeParameters()) );
        
        msg.append ("ICodeGenBeans cannot be genericized.");
        return;
      }
      CompoundClass cc = new CompoundClass(clazz, null);
      verifyClass (cc, illegalTypes, checkedTypes, msg);
    }
    /**
     * preconditions: the class does NOT implement collection !!
     * @param clazz
     * @param illegalTypes
     * @param checkedTypes
     * @param msg
     */
    private void verifyClass(CompoundClass cc, 
                             List<CompoundClass> illegalTypes, 
                             List<CompoundClass> checkedTypes, 
                             StringBuffer msg)
    {
      // A type is skipped once it is in checkedTypes. This is what ends the recursion when beans
      // refer to each other, such as A returning B and B returning A.
      if (checkedTypes.contains(cc)) { 
        return;
      }
      if (!shouldVerifyClass (cc.getRawType())) {
        return;
      }
      msg.append ("*** Verifying class: " + cc + " ***" + NEWLINE);
      // The type is marked as checked before its members are walked, so a cycle back to it returns
      // at the check above.
      addCheckedType (checkedTypes, cc);

      // check the parameterized type list first
      if (!isLegal(cc, illegalTypes, checkedTypes, msg)) {
        msg.append ("\n--> illegal class : " + cc + "\n");
        addIllegalType (illegalTypes, cc);
      }
      else
          if (!this.startsWithJavaUtil(cc)) { 
           // check if all the methods on this class are legal
            verifyMethods (cc, illegalTypes, checkedTypes, msg);
          
            // check if all the fields on this class are legal
          verifyFields (cc, illegalTypes, checkedTypes, msg);
          }
    }
    private void verifyFields (CompoundClass clazz, 
                               List<CompoundClass> illegalTypes, 
                               List<CompoundClass> checkedTypes, 
                               StringBuffer msg)
    { 
        List<CompoundClass>    typesToRecurse = new ArrayList<CompoundClass>();
        
      // getFields returns public fields only, including inherited ones.
      Field[] allFields = clazz.getRawType().getFields();
        
      for (int i=0; i<allFields.length; i++) {
        
        // The header is written once per class, and only if the class has fields.
        if (i==0) msg.append ("\tverifying fields on class: " + clazz + "\n");
        Field f = allFields[i];
        if (!Modifier.isPublic(f.getModifiers())) continue;
        
        CompoundClass cc = new CompoundClass(f.getType(), getActualTypes(f));
        if (!isLegal(cc, illegalTypes, checkedTypes, msg)) {
          msg.append ("\n\t\t--> illegal field: " + f + "\n");
          addIllegalType (illegalTypes, cc);
          addCheckedType (checkedTypes, cc);
        }
        else {
          typesToRecurse.add(cc);
        }
      }
      // Legal field types are walked after the loop, so this class's messages come before those of
      // the nested types.
      Iterator<CompoundClass> iter = typesToRecurse.iterator();
      while (iter.hasNext()) {
          CompoundClass cc = iter.next();
          verifyClass (cc, illegalTypes, checkedTypes, msg);
      }
    }
    @SuppressWarnings({"unchecked"})
    private void verifyMethods(CompoundClass clazz, 
                               List<CompoundClass>    illegalTypes, 
                               List<CompoundClass>    checkedTypes, 
                               StringBuffer              msg) 
    {
        List<CompoundClass>    typesToRecurse = new ArrayList<CompoundClass>();

        // getMethods includes Object's public methods. Apart from getClass, those return
        // primitives, void or String and pass.
        Method[] allMethods = clazz.getRawType().getMethods();
            
        for (Method nextMethod : allMethods) {
        	if (nextMethod == allMethods[0]) msg.append ("\tverifying methods on class: " + clazz + "\n");
        	// getAdapter is skipped by name alone, whatever its signature.
        	if (nextMethod.getName().equals(METHOD_NAME_IADAPTABLE_GETADAPTER)) continue;
        	
        	if (!Modifier.isPublic(nextMethod.getModifiers())) continue;
        	
        	// special case: accept getClass that returns class<? extends Bean>
        	if (nextMethod.getName().equals(METHOD_NAME_OBJECT_GETCLASS) &&
        			nextMethod.getReturnType().equals(Class.class)           &&
        			nextMethod.getParameterTypes().length == 0                ) continue;
        	
  	        // special case: user can't change public API of enum's toString(), etc...
        	if (Enum.class.isAssignableFrom(nextMethod.getReturnType())) continue;

        	// Only return types are checked; parameter types are not inspected. A void return is
        	// legal.
        	CompoundClass cc = new CompoundClass(nextMethod.getReturnType(), getActualTypes(nextMethod));
				if (!isLegal(cc, illegalTypes, checkedTypes, msg)) {
				msg.append ("\n\t\t--> illegal method: " + nextMethod + "\n");
				addIllegalType (illegalTypes, cc);
				addCheckedType (checkedTypes, cc);
			}
			else {
				typesToRecurse.add(cc);
			}
        }
      
      Iterator<CompoundClass> iter = typesToRecurse.iterator();
      
      while (iter.hasNext()) {
          CompoundClass cc = iter.next();
          verifyClass (cc, illegalTypes, checkedTypes, msg);
      }
    }
  }// end inner class TemplateInstance
  

 
  /**
   * simple class so that we can handle parameterized types like Collection<Foo>
   */
  private static class CompoundClass {
    private Class     _rawType;
    private Type[]  _actualTypes;

    @SuppressWarnings("unchecked")
    public <T> CompoundClass (Class<T> rawType, Type[] actualTypes) {
      assert (rawType != null) : "null rawType";
      
      if (rawType.isArray()) {
        // Arrays are reduced to their component type, so a String[] field is checked as String. An
        // int[][] is checked as int[], which shouldVerifyClass accepts.
        _rawType = rawType.getComponentType();
      }
      else {
        _rawType = rawType;
      }

      if (actualTypes != null && 
          !(actualTypes.getClass().getComponentType() instanceof Class)) {
        _actualTypes = null;
      } else {
        _actualTypes = actualTypes;
      }   
    }
    
    public Type[] getActualTypes() {
      return _actualTypes;
    }

    @SuppressWarnings("unchecked")
    public Class getRawType() {
      return _rawType;
    }
    
    public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append (_rawType);
      // Example output: "interface java.util.List<class java.lang.String>".
      if (_actualTypes != null && _actualTypes.length > 0) {
        buf.append ("<" + _actualTypes[0]);
        for (int i=1; i<_actualTypes.length; i++) buf.append(", " + _actualTypes[i]);
        buf.append (">");
      }
      return buf.toString();
    }
    public boolean equals (Object o) {
      assert (o instanceof CompoundClass);
      
      CompoundClass cc = (CompoundClass) o;
      
      // Raw types are compared by name, so same-named classes from different class loaders count
      // as equal.
      if (!(_rawType.getName().equals(cc.getRawType().getName()))) { 
        return false;
      }

      if ( typeArraysAreEqual (_actualTypes, cc.getActualTypes())) {
          return true;
      }
      return false;
    }
    public int hashCode() {
      assert (false) : "hashCode NYI";
      return super.hashCode();
    }
    private boolean typeArraysAreEqual(Type[] t1, Type[] t2) {
      // This returns true when both arrays are the same reference or both are null.
      if (t1 == t2) return true;
      
      if ((t1 == null && t2 != null) || (t1 != null && t2 == null)) {
        return false;
      }
      if (t1.length != t2.length) {
        return false;
      }
      
      boolean equal = true;
      for (int i=0; i<t1.length; i++) {
        assert (t1[i] instanceof Class || 
                t1[i] instanceof ParameterizedType) : "t1[" + i +"] is a " + t1[i].getClass();

        assert (t2[i] instanceof Class || 
                t2[i] instanceof ParameterizedType) : "t2[" + i +"] is a " + t2[i].getClass();
        // Arguments held by different Type implementations are never equal, even if they describe
        // the same type.
        if (t1[i].getClass() != t2[i].getClass()) {
          equal = false;
        }
        else if (t1[i] instanceof Class) {
          if (!((Class)t1[i]).getName().equals(((Class)t2[i]).getName())) equal = false;
        }
        else if (t1[i] instanceof ParameterizedType) {
          // Parameterized arguments are compared only by their raw type, so List<String> and
          // List<Integer> count as equal here.
          if (!((ParameterizedType)t1[i]).getRawType().equals(((ParameterizedType)t2[i]).getRawType())) equal = false;
        }
      }
      return equal;
    }
    
  }//end CompoundClass inner class
}//end TemplateService
