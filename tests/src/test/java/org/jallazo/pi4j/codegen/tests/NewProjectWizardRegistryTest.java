/*
 * Checks that the new-project wizard is registered under the PI4J category and that its first page
 * opens with usable defaults. It searches the root categories of the workbench's new-wizard
 * registry by label, finds the wizard by its class name, creates it and shows it in a dialog that
 * does not block.
 */
package org.jallazo.pi4j.codegen.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardCategory;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.jallazo.pi4j.codegen.wizards.NewPi4JProjectWizard;
import org.jallazo.pi4j.codegen.wizards.PI4JNewProjectWizardPage;
import org.junit.Test;

public class NewProjectWizardRegistryTest {

	@Test
	public void wizardIsListedUnderPI4JAndItsPageOpens() throws Exception {
		// Stays null unless a category labeled PI4J lists the wizard; a later matching category
		// would replace an earlier result.
		IWizardDescriptor found = null;
		for (IWizardCategory category : PlatformUI.getWorkbench().getNewWizardRegistry().getRootCategory()
				.getCategories()) {
			if (category.getLabel().equals("PI4J")) {
				found = category.findWizard(NewPi4JProjectWizard.class.getName());
			}
		}
		assertNotNull("PI4J category lists the wizard", found);

		INewWizard wizard = (INewWizard) found.createWizard();
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.create();
		// Without this, open would run its own event loop and not return until the dialog closed.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			PI4JNewProjectWizardPage page = (PI4JNewProjectWizardPage) dialog.getCurrentPage();
			// The page must start with the default name projectname and the Raspberry PI 2 board,
			// and already be complete.
			assertEquals("projectname", page.getProjectName());
			assertEquals("Raspberry PI 2", page.getTargetPlatform());
			assertTrue(page.isPageComplete());
		} finally {
			// Closing in finally keeps a failed assertion from leaving the dialog open for the
			// next tests.
			dialog.close();
		}
	}
}
