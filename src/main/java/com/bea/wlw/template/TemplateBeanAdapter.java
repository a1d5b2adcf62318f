/*
 * Gives template beans a debug dump of their JavaBean properties. beanDump introspects the runtime
 * class, calls each readable getter and writes one indented name = value line per property. A
 * value that is itself a TemplateBeanAdapter is dumped recursively between START and END NESTED
 * markers. dump puts the class name in front of this text and sends it to the debug log. Because
 * getContextID and isValid are getters, a plain adapter's dump lists contextID = bean and valid =
 * true, along with the class property inherited from Object.
 */
package com.bea.wlw.template;

import com.bea.workshop.common.template.core.TemplateServicePlugin;
import com.bea.workshop.common.util.logging.LoggingService;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Adapter for ITemplateBean
 */
public class TemplateBeanAdapter implements ITemplateBean
{
	public String beanDump()
	{
		StringBuffer buff = new StringBuffer();
		try
		{
			// Introspecting the runtime class rather than TemplateBeanAdapter is what makes
			// subclass properties appear in the dump.
			BeanInfo bi = Introspector.getBeanInfo( this.getClass() );
			PropertyDescriptor[] props = bi.getPropertyDescriptors();
			Object[] noArgs = new Object[0];
			for( PropertyDescriptor nextProp : props )
			{
				// Get the name
				String propName = nextProp.getName();
				// Get the value
				Method propReader = nextProp.getReadMethod();
				// Write-only properties have no getter and are left out of the dump.
				if( propReader == null )
				{
					continue;
				}
				Object propValue = propReader.invoke( this, noArgs );
				if( propValue instanceof TemplateBeanAdapter )
				{
					buff.append( "   " );
					buff.append( propName );
					buff.append( " = " );
					buff.append( propValue.getClass().getName() );
					buff.append( "\n" );
					buff.append( "   { -------- START NESTED -----------------------\n" );
					// The nested dump is not re-indented, so its lines carry the same three-space
					// prefix as the parent's lines.
					buff.append( ((TemplateBeanAdapter)propValue).beanDump() );
					buff.append( "   } --------- END NESTED ------------------------\n" );
				}
				else
				{
					// Normalize value
					String propValueOutput = "(null)";
					if( propValue != null )
					{
						propValueOutput = propValue.toString();
					}
					buff.append( "   " );
					buff.append( propName );
					buff.append( " = " );
					buff.append( propValueOutput );
					buff.append( "\n" );
				}
			}
		}
		catch( IntrospectionException ie )
		{
			// Any of these exceptions ends the loop, and the text built up to that point is still
			// returned.
			LoggingService.logException( TemplateServicePlugin.getDefault(), ie );
		}
		catch( IllegalAccessException iae )
		{
			LoggingService.logException( TemplateServicePlugin.getDefault(), iae );
		}
		catch( InvocationTargetException ite )
		{
			LoggingService.logException( TemplateServicePlugin.getDefault(), ite );
		}
		return( buff.toString() );
	}

	public void dump()
	{
		StringBuffer buff = new StringBuffer();
		buff.append( "** BEAN DUMP: " );
		buff.append( this.getClass().getName() );
		buff.append( "\n\n" );
		buff.append( this.beanDump() );
		LoggingService.logDebug( TemplateServicePlugin.getDefault(), buff.toString() );
	}

	public String getContextID()
	{
		return( "bean" );
	}

	public boolean isValid()
	{
		return( true );
	}

}
