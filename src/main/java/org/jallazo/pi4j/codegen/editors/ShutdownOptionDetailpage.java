/*
 * Shows and edits one ShutDownOption model object on a details page, using two read-only combos:
 * one for unexport (true or false) and one for the pin state (a PIN_STATE_ENUM literal).
 * initialize must run before createContents, because createContents gets its widget toolkit from
 * the stored managed form. selectionChanged loads the selected object into the shutDownOption
 * field and fills the combos without triggering the listener. modifyText then writes each user
 * choice back through EMF's reflective eSet and marks the owning form page's editor dirty. The two
 * combos share the one listener and are told apart by the feature stored on each.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.PI4JModelPackage;
import PI4JModel.PIN_STATE_ENUM;
import PI4JModel.ShutDownOption;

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
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class ShutdownOptionDetailpage implements IDetailsPage, ModifyListener {
	private IManagedForm managedForm;
	private Combo cmbUnexport;
	private PIConfigurationFormPage piConfigurationFormPage;
	private ShutDownOption shutDownOption;
	private Combo cmbPinState;

	public ShutdownOptionDetailpage(PIConfigurationFormPage piConfigurationFormPage) {
		this.piConfigurationFormPage = piConfigurationFormPage;
	}

	@Override
	public void initialize(IManagedForm form) {
		managedForm = form;
	}

	@Override
	public void createContents(Composite parent) {
		FormToolkit toolkit = managedForm.getToolkit();
		// FillLayout lets the single section take up the whole details area.
		parent.setLayout(new FillLayout());
		
		Section sctnShutdownOptionDetails = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		sctnShutdownOptionDetails.setText("Shutdown Option Details");
		
		Composite composite = toolkit.createComposite(sctnShutdownOptionDetails, SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnShutdownOptionDetails.setClient(composite);
		// Two columns give one row per label and field pair.
		composite.setLayout(new GridLayout(2, false));
		
		Label lblUnexport = new Label(composite, SWT.NONE);
		lblUnexport.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblUnexport, true, true);
		lblUnexport.setText("Unexport");
		
		cmbUnexport = new Combo(composite, SWT.READ_ONLY);
		cmbUnexport.setItems(new String[] {"true", "false"});
		cmbUnexport.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// modifyText reads this "EAttribute" entry back to learn which model feature the combo
		// edits, so one listener can serve both combos.
		cmbUnexport.setData("EAttribute", PI4JModelPackage.eINSTANCE.getShutDownOption_Unexport());
		cmbUnexport.addModifyListener(this);
		toolkit.adapt(cmbUnexport);
		toolkit.paintBordersFor(cmbUnexport);
		
		Label lblPinState = new Label(composite, SWT.NONE);
		lblPinState.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblPinState, true, true);
		lblPinState.setText("PIN State");
		
		// Unlike cmbUnexport, this combo gets no modify listener here; it gets one only when
		// selectionChanged runs.
		cmbPinState = new Combo(composite, SWT.READ_ONLY);
		cmbPinState.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cmbPinState.setData("EAttribute", PI4JModelPackage.eINSTANCE.getShutDownOption_PinState());
		// The items are the enum literals in VALUES order, so the combo text can be mapped back
		// with PIN_STATE_ENUM.get in modifyText and matched by setText in selectionChanged.
		List<PIN_STATE_ENUM> pinStateEnums = PIN_STATE_ENUM.VALUES;
		for(PIN_STATE_ENUM pinState: pinStateEnums) {
			cmbPinState.add(pinState.getLiteral());
		}
		toolkit.adapt(cmbPinState);
		toolkit.paintBordersFor(cmbPinState);
		
		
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
		// Assumes a structured selection and uses only its first element, cast to ShutDownOption.
		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		shutDownOption = (ShutDownOption) structuredSelection.getFirstElement();
		// Listeners are detached so the setText calls below do not run modifyText, which would
		// write the same values back and mark the editor dirty just because the user selected
		// something.
		cmbUnexport.removeModifyListener(this);
		cmbPinState.removeModifyListener(this);
		// Boolean.toString gives "true" or "false", which match the combo items exactly.
		cmbUnexport.setText(Boolean.toString(shutDownOption.isUnexport()));
		// Requires a non-null pin state on the selected object.
		cmbPinState.setText(shutDownOption.getPinState().getLiteral());
		cmbUnexport.addModifyListener(this);
		cmbPinState.addModifyListener(this);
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
		
		Combo combo =  (Combo)e.widget;
		String value = combo.getText();
		if(value != null) {
			EStructuralFeature feature = (EStructuralFeature) combo.getData("EAttribute");
			// The branch is chosen by the feature's type name. For example, choosing "false" in
			// the unexport combo reaches the EBoolean branch and stores Boolean.FALSE, and a
			// pin-state literal is turned back into its enum value.
			if(feature.getEType().getName().equals("EBoolean")) {
				shutDownOption.eSet(feature, Boolean.parseBoolean(value));
			}else if(feature.getEType().getName().equals("PIN_STATE_ENUM")) {
				shutDownOption.eSet(feature, PIN_STATE_ENUM.get(value));
			}else {
				shutDownOption.eSet(feature, value);
			}
		}
		// Runs for every modify event, whichever branch was taken.
		piConfigurationFormPage.markEditorDirty();
	}
}
