/*
 * Tests TemplateService inside Equinox. The tests cover generation by registered ID, by template
 * file and from inline text, and failures for unknown IDs, missing folders and invalid beans. They
 * also cover the bean type check with its marker exemption, and the bean dump. Log output is
 * captured through a listener so tests can assert on logged statuses.
 */
package com.bea.workshop.common.template.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.wlw.template.ITemplateBean;
import com.bea.wlw.template.TemplateBeanAdapter;
import com.bea.wlw.template.TestBean;
import com.bea.wlw.template.exceptions.GenerationFailedException;
import com.bea.workshop.common.template.core.internal.INoValidationTemplateBean;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class TemplateServiceTest {

    private final List<IStatus> _log = new ArrayList<IStatus>();
    /**
     * Collects every status written to the plug-in log while a test runs; JUnit builds a new
     * instance per test, so entries never carry over.
     */
    private final ILogListener _listener = (status, plugin) -> _log.add(status);

    @Before
    public void listen() {
        TemplateServicePlugin.getDefault().getLog().addLogListener(_listener);
    }

    @After
    public void stopListening() {
        TemplateServicePlugin.getDefault().getLog().removeLogListener(_listener);
    }

    /**
     * True if any captured status has exactly this severity and contains the text as a substring.
     */
    private boolean logged(int severity, String text) {
        for (IStatus status : _log) {
            if (status.getSeverity() == severity && status.getMessage().contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static IPath template(String name) throws Exception {
        // Resolves templates/<name> in the plug-in bundle to a file-system path, which the
        // path-based generate methods accept.
        return new Path(FileLocator.toFileURL(FileLocator.find(TemplateServicePlugin.getDefault().getBundle(),
                new Path("templates/" + name), null)).getPath());
    }

    @Test
    public void pluginStartsWithItsExtensionPoint() {
        // The extension point exists only if the plug-in's extensions were registered when the
        // framework started.
        assertNotNull(Platform.getExtensionRegistry().getExtensionPoint(TemplateService.TEMPLATE_SERVICE_EXTENSION_POINT_ID));
    }

    /** The fragment's engine names its folder through nested varprops: file / resource.loader.path. */
    @Test
    public void generatesFromARegisteredTemplate() throws Exception {
        assertEquals("Hello World", TemplateService.generate("test.greeting", new TestBean("bean", "World")));
        StringWriter out = new StringWriter();
        // The Writer overload writes the same text that the String overload returns.
        TemplateService.generate("test.greeting", new TestBean("bean", "Writer"), out);
        assertEquals("Hello Writer", out.toString());
    }

    @Test
    public void unknownTemplateOrEngineFails() {
        try {
            TemplateService.generate("test.unknown", new TestBean("bean", "x"));
            fail();
        } catch (GenerationFailedException e) {
            // The message names the unknown ID, while test.noEngine resolves to greeting.vm but
            // finds no engine for it.
            assertTrue(e.getMessage(), e.getMessage().contains("test.unknown"));
        }
        try {
            TemplateService.generate("test.noEngine", new TestBean("bean", "x"));
            fail();
        } catch (GenerationFailedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No engine is registered for template greeting.vm"));
        }
    }

    /** A folder missing from the contributing bundle is a warning, and an assertion while they are on. */
    @Test
    public void missingTemplateFolderIsReported() throws Exception {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        String xml = "<plugin><extension id=\"missing\" point=\"" + TemplateService.TEMPLATE_SERVICE_EXTENSION_POINT_ID
                + "\"><engineconfig id=\"test.nofolder\"><varprop name=\"file.resource.loader.path\">"
                + "<pcdata value=\"no/such/folder\"/></varprop></engineconfig></extension></plugin>";
        // Contributed at run time with a null token, which the runner allows through
        // eclipse.registry.nulltoken.
        registry.addContribution(new ByteArrayInputStream(xml.getBytes()),
                ContributorFactoryOSGi.createContributor(TemplateServicePlugin.getDefault().getBundle()),
                false, null, null, null);
        Field instance = TemplateService.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        // Clearing the private singleton makes get() rebuild the service and read the new
        // extension; it is cleared again in finally, so later tests rebuild without it.
        instance.set(null, null);
        try {
            TemplateService.get();
            // An AssertionError is expected, so this test needs assertions enabled; the warning
            // must be logged as well.
            fail();
        } catch (AssertionError e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no/such/folder"));
            assertTrue(logged(IStatus.WARNING, "Template directory no/such/folder is missing"));
        } finally {
            registry.removeExtension(registry.getExtension(TemplateService.TEMPLATE_SERVICE_EXTENSION_POINT_ID,
                    "com.bea.workshop.common.template.core.missing"), null);
            instance.set(null, null);
        }
    }

    @Test
    public void generatesFromATemplateFile() throws Exception {
        assertEquals("Hello File", TemplateService.generate(template("greeting.vm"), new TestBean("bean", "File")));
        StringWriter out = new StringWriter();
        TemplateService.generate(template("pair.vm"),
                Arrays.asList(new TestBean("first", "A"), new TestBean("second", "B")), out);
        assertEquals("A and B", out.toString());
        try {
            // A sibling of greeting.vm that does not exist, so the error must name absent.vm.
            TemplateService.generate(template("greeting.vm").removeLastSegments(1).append("absent.vm"),
                    new TestBean("bean", "x"));
            fail();
        } catch (GenerationFailedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("absent.vm"));
        }
    }

    @Test
    public void evaluatesTemplateText() throws Exception {
        assertEquals("Hi Text!", TemplateService.evaluate("Hi $bean.name!", new TestBean("bean", "Text")));
        try {
            // "#if(" is malformed, and the underlying exception is kept as the cause.
            TemplateService.evaluate("#if(", new TestBean("bean", "x"));
            fail();
        } catch (GenerationFailedException e) {
            assertNotNull(e.getCause());
        }
    }

    /** One invalid bean stops the whole merge: nothing is written, and the bean is dumped to the log. */
    @Test
    public void invalidBeanFails() throws Exception {
        ITemplateBean invalid = new TestBean("second", "Invalid") {
            public boolean isValid() {
                return false;
            }
        };
        StringWriter out = new StringWriter();
        try {
            TemplateService.generate(template("pair.vm"), Arrays.asList(new TestBean("first", "A"), invalid), out);
            fail();
        } catch (GenerationFailedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("failed validate() check"));
        }
        // Every bean is validated before any output, so the writer stays empty even though the
        // first bean is valid.
        assertEquals("", out.toString());
        // The invalid bean's dump reaches the log at INFO severity.
        assertTrue(logged(IStatus.INFO, "name = Invalid"));
    }

    public static class DateBean extends TestBean {
        public DateBean() {
            super("bean", "Dated");
        }

        public Date getWhen() {
            // Date(0) keeps the value fixed; the Date return type is what the bean check rejects.
            return new Date(0);
        }
    }

    /**
     * Only the marker interface is added, so any difference in outcome comes from the exemption.
     */
    public static class UnverifiedDateBean extends DateBean implements INoValidationTemplateBean {
    }

    @Test
    public void beanTypesAreVerifiedUnlessExempt() throws Exception {
        try {
            TemplateService.generate("test.greeting", new DateBean());
            fail();
        } catch (AssertionError e) {
            // Without the marker, the getter returning java.util.Date fails the check with an
            // AssertionError; with it, the same bean merges normally.
            assertTrue(e.getMessage(), e.getMessage().contains("illegal method: public java.util.Date"));
        }
        assertEquals("Hello Dated", TemplateService.generate("test.greeting", new UnverifiedDateBean()));
    }

    public static class OuterBean extends TemplateBeanAdapter {
        /**
         * A getter returning another adapter is dumped nested, three spaces in, between START and
         * END markers.
         */
        public TemplateBeanAdapter getInner() {
            return new TestBean("inner", "Nested");
        }

        /**
         * A setter is not a property read, so note must not appear in the dump.
         */
        public void setNote(String note) {
        }
    }

    @Test
    public void beanDumpNestsAdapters() {
        String dump = new OuterBean().beanDump();
        assertTrue(dump, dump.contains("   inner = com.bea.wlw.template.TestBean\n   { -------- START NESTED"));
        assertTrue(dump, dump.contains("   name = Nested\n   valid = true\n   } --------- END NESTED"));
        assertFalse(dump, dump.contains("note"));
        new OuterBean().dump();
        // dump() logs a header line, a blank line, and then the same text that beanDump returns.
        assertTrue(logged(IStatus.INFO, "** BEAN DUMP: " + OuterBean.class.getName() + "\n\n" + dump));
    }
}
