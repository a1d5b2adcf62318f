/*
 * Computes the character offset at which text should go into a workspace file, from a Hint and,
 * for the occurrence hints, a character to search for. findInsertionPoint connects to the file's
 * text buffer, reads the whole document and maps the hint to an offset with indexOf or
 * lastIndexOf. It disconnects from the buffer in a finally block. When the character is not found,
 * the Before hints fall back to the offset of the last character, while the After hints give 0
 * because -1 + 1 is 0. A CoreException is logged and yields -1.
 */
package com.bea.wlw.template.textinserter;

import com.bea.workshop.common.template.core.TemplateServicePlugin;
import com.bea.workshop.common.util.logging.LoggingService;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;

/**
 * An implementation of IInsertionPointFinder that supports several general purpose hints and optionally a character
 * that will be looked for. Depending on which Hint is used, the character may or may not be used.
 */
public class GenericInsertionPointFinder implements IInsertionPointFinder {

    //======================> Members and State
    private Hint _hint;
    /**
     * Only the four occurrence hints read this field, and the one-argument constructor leaves it
     * at its default value.
     */
    private char _char;

    public enum Hint {
        Beginning, End, BeforeFirstOccurrence, AfterFirstOccurrence, BeforeLastOccurrence, AfterLastOccurrence,
    }

    public GenericInsertionPointFinder(Hint hint) {
        // Occurrence hints need a character, so when assertions are enabled this constructor
        // rejects them.
        assert (hint == Hint.Beginning || hint == Hint.End) : "Hint type: " + hint + " requires a character parameter";
        _hint = hint;
    }

    public GenericInsertionPointFinder(Hint hint, char ch) {
        _hint = hint;
        _char = ch;
    }

    public int findInsertionPoint(IFile file) {
        ITextFileBufferManager bufferManager = FileBuffers.getTextFileBufferManager();
        try {
            // Connecting makes the buffer available through getTextFileBuffer, and each connect is
            // paired with the disconnect in the finally block.
            bufferManager.connect(file.getFullPath(), null);
            try {
                ITextFileBuffer buffer = bufferManager.getTextFileBuffer(file.getFullPath());
                IDocument doc = buffer.getDocument();
                String contents = doc.get();
                int point = -1;
                switch (_hint) {
                    case Beginning:
                        point = 0;
                        break;
                    case End:
                        point = contents.length();
                        break;
                    case BeforeFirstOccurrence:
                        point = contents.indexOf(_char);
                        break;
                    case AfterFirstOccurrence:
                        point = contents.indexOf(_char) + 1;
                        break;
                    case BeforeLastOccurrence:
                        point = contents.lastIndexOf(_char);
                        break;
                    case AfterLastOccurrence:
                        point = contents.lastIndexOf(_char) + 1;
                        break;
                    default:
                        assert false : "Unknown hint provided: " + _hint;
                }

                // For example, contents "abc" with BeforeFirstOccurrence of 'x' gives -1, which
                // becomes 2, just before the 'c'; an empty document still yields -1.
                if (point < 0) {
                    point = contents.length() - 1;
                }

                return point;
            } finally {
                bufferManager.disconnect(file.getFullPath(), null);
            }
        } catch (CoreException e) {
            LoggingService.logException(TemplateServicePlugin.getDefault(), e);
            assert false : "Error finding insertion point for file: " + file;
        }
        // Reached only after a CoreException when assertions are disabled.
        return -1;
    }
}
