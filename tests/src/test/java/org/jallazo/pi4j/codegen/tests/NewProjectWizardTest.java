/*
 * Checks projects produced by the new-project wizard and the rules of its page. The first three
 * tests inspect created projects: their Java nature, folders, jars and classpath, the pin counts
 * of the board in the configuration file, the template configuration, and the editors opened
 * afterwards. The last two drive the wizard dialog through its widgets, checking that a location
 * overlapping the workspace keeps the dialog open and creates no project, and that empty or taken
 * names mark the page incomplete with an error message.
 */
package org.jallazo.pi4j.codegen.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.Test;

import PI4JModel.Board;
import PI4JModel.Control;
import PI4JModel.InputPINConfiguration;
import PI4JModel.SetTrigger;

public class NewProjectWizardTest {

	@Test
	public void emptyProjectForRaspberryPi2() throws Exception {
		IProject project = Workbench.createProject("EmptyPi2", "Raspberry PI 2", null);

		assertTrue(project.hasNature(JavaCore.NATURE_ID));
		for (String path : new String[] { "bin", "src", "lib/pi4j-core.jar", "lib/pi4j-device.jar", "readme.txt" }) {
			assertTrue(path, project.findMember(path) != null);
		}
		// More than 100000 bytes shows that a full jar was copied into lib rather than an empty
		// file.
		assertTrue(project.getFile("lib/pi4j-core.jar").getLocation().toFile().length() > 100000);
		List<String> entries = new ArrayList<String>();
		for (IClasspathEntry entry : JavaCore.create(project).getRawClasspath()) {
			// Each entry is recorded as its kind and last path segment, for example the library
			// kind and pi4j-core.jar.
			entries.add(entry.getEntryKind() + ":" + entry.getPath().lastSegment());
			if (entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER) {
				// A container entry must be the JRE container.
				assertEquals(JavaRuntime.JRE_CONTAINER, entry.getPath().segment(0));
			}
		}
		assertTrue(entries.toString(), entries.contains(IClasspathEntry.CPE_LIBRARY + ":pi4j-core.jar"));
		assertTrue(entries.toString(), entries.contains(IClasspathEntry.CPE_LIBRARY + ":pi4j-device.jar"));
		assertTrue(entries.toString(), entries.contains(IClasspathEntry.CPE_SOURCE + ":src"));
		// Exactly four entries: the two PI4J libraries, the src folder and the JRE container.
		assertEquals(entries.toString(), 4, entries.size());

		IFile picfg = project.getFile("pi4j.picfg");
		Board board = Workbench.load(picfg);
		assertEquals("Raspberry PI 2", board.getName());
		assertEquals(40, board.getNoOfPins());
		// The 40-pin board has 26 GPIO pins, 8 ground pins and 4 power pins in the model.
		assertEquals(26, board.getPins().size());
		assertEquals(8, board.getGroundPins().size());
		assertEquals(4, board.getPowerPins().size());
		assertTrue(board.getControls().isEmpty());
		// Both the configuration and the readme must have been opened in editors by the wizard.
		assertNotNull(Workbench.page().findEditor(new FileEditorInput(picfg)));
		assertNotNull(Workbench.page().findEditor(new FileEditorInput(project.getFile("readme.txt"))));
	}

	@Test
	public void emptyProjectFor26PinBoard() throws Exception {
		Board board = Workbench.load(Workbench.createProject("EmptyPiA", "Raspberry PI A", null).getFile("pi4j.picfg"));
		assertEquals("Raspberry PI A", board.getName());
		assertEquals(26, board.getNoOfPins());
		// The 26-pin board has 17 GPIO, 5 ground and 4 power pins, which add up to its 26 pins.
		assertEquals(17, board.getPins().size());
		assertEquals(5, board.getGroundPins().size());
		assertEquals(4, board.getPowerPins().size());
	}

	@Test
	public void projectFromTemplate() throws Exception {
		IProject project = Workbench.createProject("FromTemplate", "Raspberry PI 2", "Trigger Event on Button");
		IFile picfg = project.getFile("ButtonTrigger.picfg");
		assertTrue(picfg.exists());
		// A template's own file replaces the default pi4j.picfg.
		assertFalse(project.getFile("pi4j.picfg").exists());

		Board board = Workbench.load(picfg);
		assertEquals(40, board.getNoOfPins());
		Control control = board.getControls().get(0);
		assertEquals("ButtonTrigger", control.getName());
		InputPINConfiguration button = control.getInputPins().get(0);
		SetTrigger trigger = (SetTrigger) button.getTriggers().get(0);
		// The trigger must point at the very output configuration of the same control, not at a
		// copy.
		assertEquals(control.getOutputPins().get(0), trigger.getOutputPin());
		assertEquals("GPIO_01", trigger.getOutputPin().getPin().getName());
		assertEquals("GPIO_02", button.getPin().getName());

		IEditorPart editor = Workbench.page().findEditor(new FileEditorInput(picfg));
		assertNotNull(editor);
		// The opened editor must show the same model content as the file loaded from disk.
		assertEquals(board.getControls().get(0).getName(), Workbench.board(editor).getControls().get(0).getName());
	}

	@Test
	public void projectThatCannotBeCreatedKeepsTheWizardOpen() throws Exception {
		WizardDialog dialog = Workbench.openWizard();
		try {
			List<Text> texts = Workbench.find(dialog.getShell(), Text.class);
			// The first text field holds the project name, the second the location.
			texts.get(0).setText("Overlapping");
			Button defaultLocation = Workbench.button(dialog.getShell(), "Use Default location");
			// setSelection alone sends no Selection event in SWT, so the listener is notified by
			// hand to unlock the location field.
			defaultLocation.setSelection(false);
			defaultLocation.notifyListeners(SWT.Selection, new Event());
			// The workspace root itself as the location overlaps the workspace, which is the case
			// this test expects to be refused.
			texts.get(1).setText(ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString());
			Workbench.click(Workbench.button(dialog.getShell(), "&Finish"));

			// The dialog stays open with an error message, and no project of that name exists in
			// the workspace.
			assertFalse(dialog.getShell().isDisposed());
			assertNotNull(dialog.getCurrentPage().getErrorMessage());
			assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject("Overlapping").exists());
		} finally {
			dialog.close();
		}
	}

	@Test
	public void pageRefusesEmptyAndExistingProjectNames() throws Exception {
		// An existing project named Taken, so that the wizard must refuse the same name.
		Workbench.createProject("Taken", "Raspberry PI 2", null);
		WizardDialog dialog = Workbench.openWizard();
		try {
			Text name = Workbench.find(dialog.getShell(), Text.class).get(0);
			name.setText("");
			// An empty name makes the page incomplete with this exact message.
			assertFalse(dialog.getCurrentPage().isPageComplete());
			assertEquals("Enter Valid Project Name.", dialog.getCurrentPage().getErrorMessage());
			name.setText("Taken");
			assertFalse(dialog.getCurrentPage().isPageComplete());
			// Only the start of the duplicate-name message is checked.
			assertTrue(dialog.getCurrentPage().getErrorMessage().startsWith("Entered Duplicate Project Name"));
			name.setText("Free");
			// A free name makes the page complete again, so the errors above clear when the name
			// changes.
			assertTrue(dialog.getCurrentPage().isPageComplete());
		} finally {
			dialog.close();
		}
	}
}
