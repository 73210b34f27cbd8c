/*
 * Static helpers that drive the plug-in's user interface as a user would, for the editor and Zest
 * tests. createProject opens the wizard without blocking, fills its fields, presses Finish and
 * returns the project handle. The editor helpers select in the tree, pick context menu items and
 * look up details widgets by the feature stored under their "EAttribute" data key. After each
 * action, processEvents drains the display queue so that follow-up work finishes before the caller
 * asserts. Display.getCurrent is used throughout, so every helper must run on the UI thread.
 */
package org.jallazo.pi4j.codegen.tests;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.jallazo.pi4j.codegen.wizards.NewPi4JProjectWizard;

import PI4JModel.Board;
import PI4JModel.PI4JModelPackage;

/**
 * Drives the plug-in as a user does: the wizard through its dialog and widgets, the editor
 * through its tree, context menu and details widgets.
 */
class Workbench {

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static void processEvents() {
		Display display = Display.getCurrent();
		// readAndDispatch returns false once the queue is empty, so the loop ends instead of
		// sleeping while it waits for events.
		while (display.readAndDispatch()) {
		}
	}

	/** Opens the wizard dialog; the caller fills the page and presses Finish. */
	static WizardDialog openWizard() {
		NewPi4JProjectWizard wizard = new NewPi4JProjectWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = new WizardDialog(page().getWorkbenchWindow().getShell(), wizard);
		// Non-blocking, so open returns at once and the caller can fill the page while the dialog
		// is showing.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/**
	 * Runs the wizard: project name, target platform, and a template (its combo index), or an
	 * empty project where template is null.
	 */
	static IProject createProject(String name, String platform, String template) {
		WizardDialog dialog = openWizard();
		Composite shell = dialog.getShell();
		// The first Text found in the dialog is taken to be the project name field.
		find(shell, Text.class).get(0).setText(name);
		// The platform combo is found because its items include "Raspberry PI 2", and the template
		// combo because its items include "Turn On a LED".
		select(combo(shell, "Raspberry PI 2"), platform);
		if (template != null) {
			// A programmatic setSelection does not clear the other radio buttons, so the
			// empty-project option is cleared by hand before the template option is clicked.
			button(shell, "Create an empty Pi4J project").setSelection(false);
			click(button(shell, "Create Pi4J project using template"));
			select(combo(shell, "Turn On a LED"), template);
		}
		// Button text keeps its mnemonic ampersand, so the label must match "&Finish" exactly.
		click(button(shell, "&Finish"));
		processEvents();
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	static void select(Combo combo, String item) {
		combo.select(combo.indexOf(item));
		// Selecting by code sends no Selection event, so one is sent by hand for the wizard's or
		// editor's listeners to react to.
		combo.notifyListeners(SWT.Selection, new Event());
	}

	static void click(Button button) {
		// For radio and check buttons, the state is set first, because notifying listeners alone
		// does not change it.
		if ((button.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0) {
			button.setSelection(true);
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	static Button button(Composite root, String text) {
		for (Button button : find(root, Button.class)) {
			if (button.getText().equals(text)) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	static Combo combo(Composite root, String item) {
		for (Combo combo : find(root, Combo.class)) {
			if (combo.indexOf(item) >= 0) {
				return combo;
			}
		}
		throw new AssertionError("no combo with " + item);
	}

	/**
	 * Searches depth first through all descendants of root, excluding root itself, and returns
	 * matches in child order.
	 */
	static <T extends Control> List<T> find(Composite root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	/** The visible details widget that edits the given feature. */
	static <T extends Control> T widget(IEditorPart editor, Class<T> type, EStructuralFeature feature) {
		// Searching the shell of the editor's tree covers the whole window; the isVisible check
		// skips widgets on hidden pages that are bound to the same feature.
		for (T control : find(tree(editor).getTree().getShell(), type)) {
			if (control.getData("EAttribute") == feature && control.isVisible()) {
				return control;
			}
		}
		throw new AssertionError("no visible widget for " + feature.getName());
	}

	static IEditorPart open(IFile file) throws Exception {
		IEditorPart editor = IDE.openEditor(page(), file);
		processEvents();
		return editor;
	}

	static TreeViewer tree(IEditorPart editor) {
		// The editor's selection provider is its tree viewer; the cast fails for any other
		// provider.
		return (TreeViewer) editor.getSite().getSelectionProvider();
	}

	static void selectInTree(IEditorPart editor, Object element) {
		// Passing true for reveal makes the viewer expand and scroll so that the element is shown.
		tree(editor).setSelection(new StructuredSelection(element), true);
		processEvents();
	}

	/** Shows the tree's context menu for the current selection and picks the named item. */
	static void menu(IEditorPart editor, String text) {
		Menu menu = tree(editor).getTree().getMenu();
		// The Show event lets the menu's listeners build items for the current selection; Hide
		// runs in the finally block even when no item matches.
		menu.notifyListeners(SWT.Show, new Event());
		try {
			for (MenuItem item : menu.getItems()) {
				if (item.getText().equals(text)) {
					item.notifyListeners(SWT.Selection, new Event());
					processEvents();
					return;
				}
			}
			throw new AssertionError("no menu item " + text);
		} finally {
			menu.notifyListeners(SWT.Hide, new Event());
		}
	}

	static Board board(IEditorPart editor) {
		return (Board) tree(editor).getTree().getItem(0).getData();
	}

	/** Loads a .picfg file afresh, as the wizard saved it. */
	static Board load(IFile file) {
		ResourceSet rSet = new ResourceSetImpl();
		// The package and the picfg factory are registered on this resource set only, and a new
		// set is made for each call, so nothing is served from the editor's cache.
		rSet.getPackageRegistry().put(PI4JModelPackage.eNS_URI, PI4JModelPackage.eINSTANCE);
		rSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("picfg", new XMIResourceFactoryImpl());
		return (Board) rSet.getResource(URI.createFileURI(file.getLocation().toOSString()), true).getContents().get(0);
	}
}
