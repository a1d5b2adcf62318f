/*
 * Tests TextInserter against real workspace files under Equinox. Each test creates a file in the
 * tests project, inserts template output at an offset or at a finder's point, and then checks
 * either the disk contents or the open buffer. GenericInsertionPointFinder is checked separately
 * for every hint.
 */
package com.bea.wlw.template.textinserter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bea.wlw.template.TestBean;
import com.bea.wlw.template.exceptions.GenerationFailedException;
import com.bea.wlw.template.textinserter.GenericInsertionPointFinder.Hint;
import com.bea.workshop.common.template.core.EquinoxRunner;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class TextInserterTest {

    /**
     * Each test needs its own file name, because the workspace lasts for the whole run and
     * creating an existing file fails.
     */
    private static IFile file(String name, String contents) throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("tests");
        if (!project.exists()) {
            project.create(null);
        }
        project.open(null);
        IFile file = project.getFile(name);
        file.create(new ByteArrayInputStream(contents.getBytes()), true, null);
        return file;
    }

    private static String onDisk(IFile file) throws Exception {
        // Reads through the file system, bypassing the workspace and any open buffer, so it shows
        // only what was saved.
        return new String(Files.readAllBytes(file.getLocation().toFile().toPath()));
    }

    /** members.vm has blank and whitespace-only lines around and between its two members. */
    @Test
    public void insertsGeneratedTextWithoutBlankLinesAndSaves() throws Exception {
        IFile file = file("A.java", "class A {\n}\n");
        String members = "int count;\n  int getcount() { return count; }";
        // Offset 10 is just past "class A {" and its newline. The return value is the inserted
        // length, and the inserted text has no trailing newline, so '}' follows it directly.
        assertEquals(members.length(), TextInserter.insertText(file, "test.members", new TestBean("bean", "count"), 10));
        assertEquals("class A {\n" + members + "}\n", onDisk(file));
    }

    @Test
    public void sharedBufferIsNotSaved() throws Exception {
        IFile file = file("Shared.java", "class S {\n}\n");
        ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
        // Connecting first makes the buffer shared, so insertText edits the document but leaves
        // saving to this connection; the disk keeps the old text.
        manager.connect(file.getFullPath(), LocationKind.IFILE, null);
        try {
            TextInserter.insertText(file, "test.greeting", new TestBean("bean", "You"), 10);
            assertEquals("class S {\nHello You}\n",
                    manager.getTextFileBuffer(file.getFullPath(), LocationKind.IFILE).getDocument().get());
            assertEquals("class S {\n}\n", onDisk(file));
        } finally {
            // Always released, so the buffer does not stay connected for later tests.
            manager.disconnect(file.getFullPath(), LocationKind.IFILE, null);
        }
    }

    @Test
    public void offsetOutsideTheDocumentFails() throws Exception {
        IFile file = file("Outside.java", "class O {}");
        // The text is 10 characters long, so 11 is past the end and -1 is before the start; both
        // must throw and leave the file untouched.
        for (int offset : new int[] { 11, -1 }) {
            try {
                TextInserter.insertText(file, "test.greeting", new TestBean("bean", "x"), offset);
                fail();
            } catch (GenerationFailedException e) {
                assertEquals("class O {}", onDisk(file));
            }
        }
    }

    @Test
    public void findersFindTheirPoint() throws Exception {
        // In a}b}c the '}' characters sit at 1 and 3 and the length is 5, so before and after the
        // first are 1 and 2, and before and after the last are 3 and 4.
        IFile braces = file("Braces.txt", "a}b}c");
        assertEquals(0, new GenericInsertionPointFinder(Hint.Beginning).findInsertionPoint(braces));
        assertEquals(5, new GenericInsertionPointFinder(Hint.End).findInsertionPoint(braces));
        assertEquals(1, new GenericInsertionPointFinder(Hint.BeforeFirstOccurrence, '}').findInsertionPoint(braces));
        assertEquals(2, new GenericInsertionPointFinder(Hint.AfterFirstOccurrence, '}').findInsertionPoint(braces));
        assertEquals(3, new GenericInsertionPointFinder(Hint.BeforeLastOccurrence, '}').findInsertionPoint(braces));
        assertEquals(4, new GenericInsertionPointFinder(Hint.AfterLastOccurrence, '}').findInsertionPoint(braces));
        // without the character: before the last character, or the start for the "after" hints
        IFile none = file("None.txt", "abc");
        assertEquals(2, new GenericInsertionPointFinder(Hint.BeforeFirstOccurrence, '}').findInsertionPoint(none));
        assertEquals(0, new GenericInsertionPointFinder(Hint.AfterFirstOccurrence, '}').findInsertionPoint(none));
        assertEquals(2, new GenericInsertionPointFinder(Hint.BeforeLastOccurrence, '}').findInsertionPoint(none));
        assertEquals(0, new GenericInsertionPointFinder(Hint.AfterLastOccurrence, '}').findInsertionPoint(none));
        // An empty file has no point at all and gives -1.
        assertEquals(-1, new GenericInsertionPointFinder(Hint.BeforeLastOccurrence, '}').findInsertionPoint(file("Empty.txt", "")));
    }

    @Test
    public void insertsWhereTheFinderPoints() throws Exception {
        IFile file = file("B.java", "class B {\n}\n");
        TextInserter.insertText(file, "test.greeting", new TestBean("bean", "World"),
                new GenericInsertionPointFinder(Hint.BeforeLastOccurrence, '}'));
        assertEquals("class B {\nHello World}\n", onDisk(file));
    }
}
