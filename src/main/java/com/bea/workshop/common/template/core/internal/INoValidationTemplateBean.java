package com.bea.workshop.common.template.core.internal;

import com.bea.wlw.template.ITemplateBean;

/**
 * A bean whose class the template service does not verify: its public types may be any.
 */
public interface INoValidationTemplateBean extends ITemplateBean {
}
