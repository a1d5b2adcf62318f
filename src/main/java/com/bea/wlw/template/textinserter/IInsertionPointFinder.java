package com.bea.wlw.template.textinserter;

import org.eclipse.core.resources.IFile;

/**
 * Finds the character offset in a file where generated text is inserted.
 */
public interface IInsertionPointFinder {

    /**
     * @param file the file that the text goes into
     * @return the character offset of the insertion point, or -1 if there is none
     */
    int findInsertionPoint(IFile file);
}
