/*
 * Shows and edits the message of a selected Write model element in an Eclipse Forms details pane.
 * The managed form comes in through initialize, which must run before createContents because that
 * method takes its toolkit from it. Each selection change loads the chosen Write into the text
 * field. Each later edit is written back into that element through EMF's reflective eSet and marks
 * the owning form page's editor dirty.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.PI4JModelPackage;
import PI4JModel.Write;

import org.jallazo.pi4j.listener.InputVerifyListener;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class WriteDetailPage implements IDetailsPage, ModifyListener {
	private IManagedForm managedForm;
	private Text txtMessage;
	private Write write;
	private PIConfigurationFormPage piConfigurationFormPage;

	public WriteDetailPage() {
	}

	/**
	 * Only this constructor sets the form page that modifyText marks dirty; with the no-argument
	 * constructor that reference stays null.
	 */
	public WriteDetailPage(PIConfigurationFormPage piConfigurationFormPage) {
		this.piConfigurationFormPage = piConfigurationFormPage;
	}

	@Override
	public void initialize(IManagedForm form) {
		managedForm = form;
	}

	@Override
	public void createContents(Composite parent) {
		// Relies on initialize having stored the managed form.
		FormToolkit toolkit = managedForm.getToolkit();
		parent.setLayout(new FillLayout());

		Section sctnWriteDetails = toolkit.createSection(parent,
				Section.EXPANDED | Section.TITLE_BAR);
		sctnWriteDetails.setText("Write Details");

		InputVerifyListener verifyListener = new InputVerifyListener();

		Composite composite = toolkit.createComposite(sctnWriteDetails,
				SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnWriteDetails.setClient(composite);
		// Two columns: the label sits right-aligned in the first, and the field fills the second
		// and widens with the section.
		composite.setLayout(new GridLayout(2, false));

		Label lblMessage = new Label(composite, SWT.NONE);
		lblMessage.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,
				1, 1));
		toolkit.adapt(lblMessage, true, true);
		lblMessage.setText("Message");

		txtMessage = new Text(composite, SWT.BORDER);
		txtMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		// the model attribute edited by this field, used in modifyText
		txtMessage.setData("EAttribute", PI4JModelPackage.eINSTANCE
				.getWrite_Message());
		txtMessage.addVerifyListener(verifyListener);
		txtMessage.addModifyListener(this);
		toolkit.adapt(txtMessage, true, true);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void setFocus() {
	}

	private void update() {

	}

	@Override
	public boolean setFormInput(Object input) {
		return false;
	}

	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {
		// Both casts are unchecked, so the selection must be structured with a Write as its first
		// element; only that first element is edited.
		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		write = (Write) structuredSelection.getFirstElement();
		// The listener is removed while the field is filled, so that merely selecting an element
		// writes nothing into the model.
		txtMessage.removeModifyListener(this);
		if (write.getMessage() != null) {
			txtMessage.setText(write.getMessage());
		} else {
			// A Write without a message shows an empty field.
			txtMessage.setText("");
		}
		txtMessage.addModifyListener(this);
		update();

	}

	@Override
	public void commit(boolean onSave) {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isStale() {
		return false;
	}

	@Override
	public void refresh() {
		update();
	}

	@Override
	public void modifyText(ModifyEvent e) {
		// The model feature is read from the widget's stored data rather than from a fixed field,
		// and the value goes into whatever Write the last selection set.
		if (e.widget instanceof Text) {
			Text text = (Text) e.widget;
			String value = text.getText();
			EStructuralFeature feature = (EStructuralFeature) text
					.getData("EAttribute");
			// The feature's type name picks the conversion: for EInt the text "42" is parsed and
			// stored as the int 42, and any other type stores the string as typed.
			if (feature.getEType().getName().equals("EInt")) {
				write.eSet(feature, Integer.parseInt(value));
			} else {
				write.eSet(feature, value);
			}
			// This runs on every change to the text, so each keystroke marks the editor dirty.
			piConfigurationFormPage.markEditorDirty();
		}
	}
}
