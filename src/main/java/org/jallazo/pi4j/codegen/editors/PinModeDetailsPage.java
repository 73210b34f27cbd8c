/*
 * Details page for a selected PinMode, with one read-only combo listing the PIN_MODE_ENUM
 * literals. The combo carries its EMF attribute under "EAttribute". modifyText maps the chosen
 * literal back to the enum, sets it on the current PinMode with eSet and marks the editor dirty.
 * selectionChanged shows the selected object's mode in the combo.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.PI4JModelPackage;
import PI4JModel.PIN_MODE_ENUM;
import PI4JModel.PinMode;

import java.util.List;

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
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class PinModeDetailsPage implements IDetailsPage,ModifyListener {

	private IManagedForm managedForm;
	private PIConfigurationFormPage piConfigurationFormPage;
	/**
	 * Set by selectionChanged. It is null before the first selection, and modifyText writes into
	 * it.
	 */
	private PinMode pinMode;
	private Combo cmbPinMode;

	public PinModeDetailsPage(PIConfigurationFormPage piConfigurationFormPage) {
		this.piConfigurationFormPage = piConfigurationFormPage;
	}
	
	@Override
	public void initialize(IManagedForm form) {
		this.managedForm = form;
	}

	@Override
	public void createContents(Composite parent) {
		FormToolkit toolkit = managedForm.getToolkit();
		parent.setLayout(new FillLayout());

		Section sctnPinModeDetails = toolkit.createSection(parent,
				ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR);
		sctnPinModeDetails.setText("PIN Mode Details");

		Composite composite = toolkit.createComposite(sctnPinModeDetails,
				SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnPinModeDetails.setClient(composite);
		composite.setLayout(new GridLayout(2, false));

		Label lblPinMode = new Label(composite, SWT.NONE);
		lblPinMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		toolkit.adapt(lblPinMode, true, true);
		lblPinMode.setText("PIN State");

		cmbPinMode = new Combo(composite, SWT.READ_ONLY);
		cmbPinMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		// modifyText reads this attribute back to choose the enum conversion.
		cmbPinMode.setData("EAttribute",
				PI4JModelPackage.eINSTANCE.getPinMode_PinMode());
		cmbPinMode.addModifyListener(this);
		// Items follow PIN_MODE_ENUM.VALUES order, so the combo shows each mode literal once.
		List<PIN_MODE_ENUM> values = PIN_MODE_ENUM.VALUES;
		for (PIN_MODE_ENUM pinModeEnum : values) {
			cmbPinMode.add(pinModeEnum.getLiteral());
		}
		toolkit.adapt(cmbPinMode);
		toolkit.paintBordersFor(cmbPinMode);
		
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

	/**
	 * Filling the combo here fires modifyText, which writes the same mode back; that leaves the
	 * editor clean.
	 */
	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {
		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		pinMode = (PinMode) structuredSelection.getFirstElement();
		// getLiteral is called on the mode directly, so the selected PinMode must hold a mode
		// value.
		cmbPinMode.setText(pinMode.getPinMode().getLiteral());
		update();
	}

	@Override
	public void commit(boolean onSave) {
		
	}

	/**
	 * Nothing is pending, since modifyText writes each change straight to the model.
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

	@Override
	public void modifyText(ModifyEvent e) {
		if (e.widget instanceof Combo) {
			Combo combo = (Combo) e.widget;
			String value = combo.getText();
			if (value != null) {
				EStructuralFeature feature = (EStructuralFeature) combo
						.getData("EAttribute");
				// PIN_MODE_ENUM.get turns the chosen literal back into its enum value, which eSet
				// then stores.
				if (feature.getEType().getName().equals("PIN_MODE_ENUM")) {
					pinMode.eSet(feature, PIN_MODE_ENUM.get(value));
				} else {
					pinMode.eSet(feature, value);
				}
			}
		}
		// Runs after every modification, including the one fired when selectionChanged fills the
		// combo.
		piConfigurationFormPage.markEditorDirty();
	}

}
