/*
 * Details page for a selected PIN, with text fields for name and number and a read-only combo of
 * pin types. Each widget stores the EMF attribute it edits under the key "EAttribute", so one
 * modifyText handler writes any widget's value straight into the current PIN with eSet and then
 * marks the editor dirty. selectionChanged loads the selected PIN into the widgets. Because edits
 * reach the model at once, the page keeps no pending state, and commit, isDirty and isStale do
 * nothing.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.PI4JModelPackage;
import PI4JModel.PIN;
import PI4JModel.PIN_TYPE_ENUM;

import java.util.List;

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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class PinDetailPage implements IDetailsPage, ModifyListener {

	private IManagedForm managedForm;
	private Text txtPinname;
	private Text txtPinno;
	private PIConfigurationFormPage piConfigurationFormPage;
	/**
	 * The PIN being edited. It is null until the first selectionChanged, and modifyText writes
	 * into it.
	 */
	private PIN pin;
	private Combo combo;

	public PinDetailPage(PIConfigurationFormPage piConfigurationFormPage) {
		this.piConfigurationFormPage = piConfigurationFormPage;
	}

	/**
	 * Must run before createContents, which takes the toolkit from this form.
	 */
	@Override
	public void initialize(IManagedForm form) {
		this.managedForm = form;
	}

	@Override
	public void createContents(Composite parent) {
		FormToolkit toolkit = managedForm.getToolkit();
		parent.setLayout(new FillLayout());

		Section sctnPinDetails = toolkit.createSection(parent,
				ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR);
		sctnPinDetails.setText("Pin Details");

		Composite composite = toolkit.createComposite(sctnPinDetails, SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnPinDetails.setClient(composite);
		composite.setLayout(new GridLayout(2, false));

		Label lblPinName = new Label(composite, SWT.NONE);
		lblPinName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		toolkit.adapt(lblPinName, true, true);
		lblPinName.setText("Pin Name");

		txtPinname = new Text(composite, SWT.BORDER);
		txtPinname.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		// modifyText reads this attribute back to know which feature to set.
		txtPinname.setData("EAttribute", PI4JModelPackage.eINSTANCE.getPIN_Name());
		// The same verify listener instance serves both text fields.
		InputVerifyListener verifyListener = new InputVerifyListener();
		txtPinname.addVerifyListener(verifyListener);
		txtPinname.addModifyListener(this);
		toolkit.adapt(txtPinname, true, true);

		Label lblPinNo = new Label(composite, SWT.NONE);
		lblPinNo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,
				1, 1));
		toolkit.adapt(lblPinNo, true, true);
		lblPinNo.setText("Pin No");

		txtPinno = new Text(composite, SWT.BORDER);
		txtPinno.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		txtPinno.setData("EAttribute", PI4JModelPackage.eINSTANCE.getPIN_Pinno());
		txtPinno.addVerifyListener(verifyListener);
		txtPinno.addModifyListener(this);
		toolkit.adapt(txtPinno, true, true);

		Label lblPinType = new Label(composite, SWT.NONE);
		lblPinType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		toolkit.adapt(lblPinType, true, true);
		lblPinType.setText("PIN Type");

		// READ_ONLY limits the text to the literals added below, which follow PIN_TYPE_ENUM.VALUES
		// order.
		combo = new Combo(composite, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1));
		combo.setData("EAttribute", PI4JModelPackage.eINSTANCE.getPIN_PinType());
		combo.addModifyListener(this);
		List<PIN_TYPE_ENUM> pinTypeEnums = PIN_TYPE_ENUM.VALUES;
		for (PIN_TYPE_ENUM pinTypeEnum : pinTypeEnums) {
			combo.add(pinTypeEnum.getLiteral());
		}
		toolkit.adapt(combo);
		toolkit.paintBordersFor(combo);

	}

	@Override
	public void dispose() {

	}

	@Override
	public void setFocus() {

	}

	/**
	 * Empty; called from selectionChanged and refresh.
	 */
	private void update() {

	}

	@Override
	public boolean setFormInput(Object input) {
		return false;
	}

	/**
	 * Called when the tree selection moves to a PIN. If the name is null, the name field is
	 * emptied.
	 */
	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {
		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		// The cast relies on this page being registered only for PINImpl.
		pin = (PIN) structuredSelection.getFirstElement();
		if (pin.getName() != null) {
			txtPinname.setText(pin.getName());
		} else {
			txtPinname.setText("");
		}
		// The number is shown in decimal; for example, pinno 7 becomes "7".
		txtPinno.setText(Integer.toString(pin.getPinno()));
		// Setting text on the widgets fires modifyText, which writes the same values back into
		// this PIN; that leaves the editor clean.
		combo.setText(pin.getPinType().getLiteral());
		update();
	}

	@Override
	public void commit(boolean onSave) {

	}

	/**
	 * Returns false because modifyText has already written every edit into the model.
	 */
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

	/**
	 * Writes the edited value into the feature stored on the widget. Int features are parsed, and
	 * an emptied field leaves the number as it is. The enum combo text is mapped through
	 * PIN_TYPE_ENUM.get.
	 */
	@Override
	public void modifyText(ModifyEvent e) {
		if (e.widget instanceof Text) {
			Text text = (Text) e.widget;
			String value = text.getText();
			EStructuralFeature feature = (EStructuralFeature) text
					.getData("EAttribute");
			// Features are told apart by type name, with EInt used for the pin number. For
			// example, typing 12 sets pinno to 12, while text such as 1a makes Integer.parseInt
			// throw NumberFormatException.
			if (feature.getEType().getName().equals("EInt")) {
				if (!value.isEmpty()) {
					pin.eSet(feature, Integer.parseInt(value));
				}
			} else {
				// Any other text feature, here the name, takes the raw string.
				pin.eSet(feature, value);
			}
		} else if (e.widget instanceof Combo) {
			Combo combo = (Combo) e.widget;
			String value = combo.getText();
			if (value != null) {
				EStructuralFeature feature = (EStructuralFeature) combo
						.getData("EAttribute");
				if (feature.getEType().getName().equals("PIN_TYPE_ENUM")) {
					pin.eSet(feature, PIN_TYPE_ENUM.get(value));
				} else {
					pin.eSet(feature, value);
				}
			}
		}
		// Runs for every change, including those caused by selectionChanged filling the fields;
		// the editor turns dirty only once the model has changed.
		piConfigurationFormPage.markEditorDirty();
	}
}
