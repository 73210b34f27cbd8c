/*
 * Opens a board configuration file in a form editor with a single page. addPages loads the file
 * into its own EMF resource and hands that resource to the page, so both share one model. doSave
 * writes the resource and then lets the page save. Save As is turned off.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.PI4JModelPackage;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * Form editor for *.picfg board configuration files: loads the file into an EMF resource and
 * hosts one PIConfigurationFormPage on it.
 */
public class PIConfigurationEditor extends FormEditor {
	private Resource resource;
	private PIConfigurationFormPage page;

	@Override
	protected void addPages() {
		// The package and the picfg factory must be registered before getResource, or the XMI file
		// could not be parsed into model objects.
		ResourceSet rSet = new ResourceSetImpl();
		rSet.getPackageRegistry().put(PI4JModelPackage.eNS_URI,
				PI4JModelPackage.eINSTANCE);
		rSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(
				"picfg", new XMIResourceFactoryImpl());
		IFileEditorInput input = (IFileEditorInput) getEditorInput();
		// The path comes from the workspace file of the editor input, so this cast assumes the
		// editor is opened on a workspace file; the second true loads the resource at once.
		resource = rSet.getResource(URI.createPlatformResourceURI(input
				.getFile().getFullPath().toString(), true), true);
		// The resource records whether its model has changed since it was loaded or saved
		resource.setTrackingModification(true);
		page = new PIConfigurationFormPage(this, "PIConfigurationFormPage",
				"PI Configuration", resource);
		try {
			// If adding the page fails, the error is only printed and the editor stays open
			// without its page.
			addPage(page);
		} catch (PartInitException e) {
			e.printStackTrace();
		}
		setPartName(input.getName());
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		try {
			// The model is written with default options before the page is told about the save.
			resource.save(null);
			page.doSave(monitor);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		// Matches the empty doSaveAs, so only plain Save is offered.
		return false;
	}
}
