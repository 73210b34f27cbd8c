/*
 * Edits one PinState model object through a form section with a read-only combo of PIN_STATE_ENUM
 * literals and a delay text field. Each widget stores the EMF feature it edits under the
 * "EAttribute" data key, so the single modifyText handler can pick a conversion and write the
 * value into the current pinState with eSet. selectionChanged has to run before any edit, because
 * it sets pinState, the object modifyText writes to. Each edit then calls markEditorDirty on the
 * owning form page instead of tracking dirtiness here.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.PI4JModelPackage;
import PI4JModel.PIN_STATE_ENUM;
import PI4JModel.PinState;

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
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class PinStateDetailsPage implements IDetailsPage, ModifyListener {
	
	
	private IManagedForm managedForm;
	private Text txtDelay;
	
	private PIConfigurationFormPage piConfigurationFormPage;
	/**
	 * The model object on display; null until the first selectionChanged, and modifyText writes
	 * straight into it.
	 */
	private PinState pinState;
	private Combo cmbPinState;
	   public PinStateDetailsPage(PIConfigurationFormPage piConfigurationFormPage) {
	    this.piConfigurationFormPage = piConfigurationFormPage;
	  }
	public void initialize(IManagedForm form) {
		managedForm = form;
		
	}

	public void createContents(Composite parent) {
		FormToolkit toolkit = managedForm.getToolkit();
		parent.setLayout(new FillLayout());
		
		Section sctnPinStateDetails = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		sctnPinStateDetails.setText("PIN State Details");
		
		Composite composite = toolkit.createComposite(sctnPinStateDetails, SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnPinStateDetails.setClient(composite);
		composite.setLayout(new GridLayout(2, false));
		
		Label lblPinState = new Label(composite, SWT.NONE);
		lblPinState.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblPinState, true, true);
		lblPinState.setText("PIN State");
		
		cmbPinState = new Combo(composite, SWT.READ_ONLY);
		cmbPinState.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// modifyText reads this feature back, and its type name PIN_STATE_ENUM picks the enum
		// conversion branch.
		cmbPinState.setData("EAttribute", PI4JModelPackage.eINSTANCE.getPinState_PinState());
		cmbPinState.addModifyListener(this);
		
		
		List<PIN_STATE_ENUM> values = PIN_STATE_ENUM.VALUES;
		// Items follow VALUES order, so any literal that selectionChanged passes to setText has a
		// matching item in this read-only combo.
		for (PIN_STATE_ENUM pin_STATE_ENUM : values) {
			cmbPinState.add(pin_STATE_ENUM.getLiteral());
		}
		toolkit.adapt(cmbPinState);
		toolkit.paintBordersFor(cmbPinState);
		
		Label lblDelay = new Label(composite, SWT.NONE);
		lblDelay.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblDelay, true, true);
		lblDelay.setText("Delay");
		
		txtDelay = new Text(composite, SWT.BORDER);
		txtDelay.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtDelay.setData("EAttribute", PI4JModelPackage.eINSTANCE.getPinState_Delay());
		InputVerifyListener verifyListener=new InputVerifyListener();
		txtDelay.addVerifyListener(verifyListener);
		txtDelay.addModifyListener(this);
		toolkit.adapt(txtDelay, true, true);
		
		
	}

	public void dispose() {
		
	}

	/**
	 * Always false, and commit does nothing, because modifyText writes each change into the model
	 * at once and reports it through markEditorDirty.
	 */
	public boolean isDirty() {
		return false;
	}

	public void commit(boolean onSave) {
		
	}

	public boolean setFormInput(Object input) {
		return false;
	}

	public void setFocus() {
		
	}
	 private void update() {
			
		  }
	public boolean isStale() {
		return false;
	}

	public void refresh() {

		update();
	}

	public void selectionChanged(IFormPart part, ISelection selection) {
		
		IStructuredSelection sel = (IStructuredSelection)selection;
		// pinState is assigned before the widgets are filled because setText fires a ModifyEvent,
		// and modifyText writes into whatever object pinState holds at that moment. That write
		// stores the value just read, so the model keeps the same values, but markEditorDirty is
		// still called.
		pinState=(PinState)sel.getFirstElement();
		txtDelay.setText(Integer.toString(pinState.getDelay()));
		cmbPinState.setText(pinState.getPinState().getLiteral());
		update();

		
	}
	public void modifyText(ModifyEvent e) {
		if (e.widget instanceof Text) {
			Text textControl=(Text)e.widget;
			String value=textControl.getText();
			EStructuralFeature feature=(EStructuralFeature)textControl.getData("EAttribute");
			// An EInt feature has its text parsed, so "250" sets the delay to 250. An empty field,
			// as while the user clears it, keeps the previous value, and a number beyond int range
			// makes parseInt throw NumberFormatException.
			if (feature.getEType().getName().equals("EInt")) {
				if (!value.isEmpty()) {
					pinState.eSet(feature, Integer.parseInt(value));
				}
			}else
			pinState.eSet(feature, value);
		}
		else if(e.widget instanceof Combo)
		{
			Combo combo=(Combo)e.widget;
			String value=combo.getText();
			// get maps the shown literal back to its enum constant; a feature of any other type is
			// set to the raw string.
			if (value!=null) {
				EStructuralFeature feature=(EStructuralFeature)combo.getData("EAttribute");
				if (feature.getEType().getName().equals("PIN_STATE_ENUM")) {
					pinState.eSet(feature, PIN_STATE_ENUM.get(value));
				}else
					pinState.eSet(feature, value);
			}
		}
		piConfigurationFormPage.markEditorDirty();
		
	}
}
