/*
 * Command-line application that links a file on disk into a workspace project, merges the field
 * template with a FieldBean built from the arguments, and inserts the result before the file's
 * last '}'. The workspace is saved whatever the outcome, and the byte count printed is how much
 * the file on disk grew.
 */
package template.example;

import com.bea.wlw.template.exceptions.GenerationFailedException;
import com.bea.wlw.template.textinserter.GenericInsertionPointFinder;
import com.bea.wlw.template.textinserter.GenericInsertionPointFinder.Hint;
import com.bea.wlw.template.textinserter.TextInserter;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Inserts a field and its getter before the last '}' of a Java file.
 * Arguments: the file, the field's name, the field's type.
 */
public class InsertApplication implements IApplication {

    public Object start(IApplicationContext context) throws Exception {
        String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        // Exit code 2 marks wrong usage and 1 a failed generation.
        if (args.length != 3) {
            System.err.println("usage: <file> <name> <type>");
            return 2;
        }
        File onDisk = new File(args[0]).getAbsoluteFile();
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("example");
        if (!project.exists()) {
            project.create(null);
        }
        project.open(null);
        IFile file = project.getFile(onDisk.getName());
        // The link lets the workspace edit the file where it lies; REPLACE rebinds an existing
        // link of the same name, so the command can be run again on the same file.
        file.createLink(new Path(onDisk.getPath()), IResource.REPLACE, null);

        // Taken before the insert so the later length difference gives the bytes added; for
        // example, 120 before and 180 after prints 60.
        long before = onDisk.length();
        try {
            TextInserter.insertText(file, "template.example.field", new FieldBean(args[1], args[2]),
                    new GenericInsertionPointFinder(Hint.BeforeLastOccurrence, '}'));
        } catch (GenerationFailedException e) {
            System.err.println("Generation failed: " + e.getMessage());
            return 1;
        } finally {
            ResourcesPlugin.getWorkspace().save(true, null);
        }
        System.out.println("Inserted " + (onDisk.length() - before) + " bytes before the last '}' of " + onDisk);
        return IApplication.EXIT_OK;
    }

    public void stop() {
    }
}
