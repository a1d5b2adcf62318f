package com.bea.wlw.template;

/**
 * A bean that a template is merged with. The template refers to it by its context ID.
 */
public interface ITemplateBean
{
	/**
	 * @return the name under which the template sees this bean
	 */
	public String getContextID();

	/**
	 * @return <code>false</code> if this bean must not be merged with a template
	 */
	public boolean isValid();

	/**
	 * Writes the bean's state to the log.
	 */
	public void dump();
}
