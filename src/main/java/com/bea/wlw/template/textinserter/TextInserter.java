package com.bea.wlw.template.textinserter;

import com.bea.wlw.template.ITemplateBean;
import com.bea.wlw.template.exceptions.GenerationFailedException;
import com.bea.workshop.common.template.core.TemplateService;
import com.bea.workshop.common.template.core.TemplateServicePlugin;
import com.bea.workshop.common.util.ResourceLoader;
import com.bea.workshop.common.util.logging.LoggingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MalformedTreeException;

/**
 * A utility for inserting text into files
 */
public class TextInserter {

    //======================> Members and State
    private final static ResourceLoader _resourceLoader = new ResourceLoader(TextInserter.class);

    /**
     * Insert text into a source file via an InsertEdit in the file buffer.
     *
     * @param file          The source to insert text into
     * @param templateId    The template ID to process
     * @param templateBean  The bean to use for the template
     * @param insertionPoint the character offset into "file" where the
     *                       text will be inserted.
     * @return The number of characters inserted
     */
    public static int insertText(IFile file, String templateId, ITemplateBean templateBean,
                                 int insertionPoint) throws CoreException, GenerationFailedException {
        // Initialize the file buffers
        ITextFileBufferManager bufferManager = FileBuffers.getTextFileBufferManager();
        IPath path = file.getFullPath();
        // Connected before taking the rule. Disconnected in the finally block, before the rule is
        // released.
        bufferManager.connect(path, null);

        IDocument doc = null;
        String generated = "";
        ITextFileBuffer buff = bufferManager.getTextFileBuffer(path);
        assert buff != null : "Couldn't get a TextFileBuffer for: " + file;
        // The commit rule makes the job manager serialize this edit with other workspace
        // operations on the file. Every beginRule is paired with the endRule in finally.
        ISchedulingRule rule = buff.computeCommitRule();
        try {
            Platform.getJobManager().beginRule(rule, new NullProgressMonitor());
            doc = buff.getDocument();
            // This is evaluated before the edit, because the edit itself makes the buffer dirty. A
            // buffer that was clean and unshared is saved to disk. Otherwise the change is left
            // unsaved in the shared buffer.
            boolean saveWhenDone = !buff.isDirty() && !buff.isShared();

            generated = removeBlankLines(TemplateService.generate(templateId, templateBean));
            InsertEdit insertEdit = new InsertEdit(insertionPoint, generated);
            insertEdit.apply(doc);

            if (saveWhenDone) {
                buff.commit(null, false);
            }
        } catch (BadLocationException | MalformedTreeException | AssertionFailedException e) {
            // An offset outside the document lands here: past its end the edit is malformed, and
            // the -1 a finder returns fails the edit's own assertion.
            throw new GenerationFailedException(e);
        } finally {
            bufferManager.disconnect(path, null);
            Platform.getJobManager().endRule(rule);
        }
        // This is the length after blank-line removal and trimming, not the raw template output.
        return generated.length();
    }

    /**
     * Insert text into a source file via an InsertEdit in the file buffer.
     *
     * @param file                The source to insert text into
     * @param templateId          The template ID to process
     * @param templateBean        The bean to use for the template
     * @param insertionPointFinder An IInsertionPointFinder that provides
     *                            the character offset into "file" where the
     *                            text will be inserted.
     * @throws CoreException
     * @throws GenerationFailedException
     */
    public static void insertText(IFile file, String templateId, ITemplateBean templateBean,
                                  IInsertionPointFinder insertionPointFinder) throws CoreException, GenerationFailedException {
        // The finder connects and disconnects on its own, before the scheduling rule is taken.
        int insertionPoint = insertionPointFinder.findInsertionPoint(file);
        insertText(file, templateId, templateBean, insertionPoint);
    }

    private static String removeBlankLines(String s) throws GenerationFailedException {
        // Checked only when assertions are enabled.
        assert s != null && s.length() > 0 : "null or zero length codegen string";

        StringBuilder result = new StringBuilder();

        BufferedReader reader = new BufferedReader(new StringReader(s));
        String currentLine;
        try {
            // readLine accepts \n, \r or \r\n, so kept lines are always rejoined with \n.
            while ((currentLine = reader.readLine()) != null) {
                char[] chars = new char[currentLine.length()];
                currentLine.getChars(0, currentLine.length(), chars, 0);
                // A line is kept only if it has at least one non-whitespace character. For
                // example, "  \t" is dropped.
                for (char c : chars) {
                    if (!Character.isWhitespace(c)) {
                        result.append(currentLine + '\n');
                        break;
                    }
                }
            }
        } catch (IOException e) {
            String message = _resourceLoader.resource("exception.codegen.blankLines", new Object[0]);
            throw new GenerationFailedException(message, e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                LoggingService.logException(TemplateServicePlugin.getDefault(), e);
            }
        }

        // The trim also strips the first line's indentation and the final newline. For example, "
        // a\n  b\n" becomes "a\n  b".
        return result.toString().trim();
    }
}
