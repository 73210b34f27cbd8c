/*
 * Edits one PulseTrigger through a delay text field, a read-only combo of PIN_STATE_ENUM literals,
 * and a ComboViewer listing the OutputPINConfiguration objects found by an EMF query. When a
 * trigger is selected, selectionChanged stores it and copies its pin state and delay into the
 * widgets. It then queries the trigger's grandparent container for output pin configurations,
 * feeds them to the viewer and preselects the trigger's current output pin. Each widget stores its
 * EMF feature under the "EAttribute" key; modifyText uses that feature's type name to choose the
 * setter, then calls markEditorDirty on the owning form page.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.OutputPINConfiguration;
import PI4JModel.PI4JModelPackage;
import PI4JModel.PIN_STATE_ENUM;
import PI4JModel.PulseTrigger;

import java.util.List;
import java.util.Set;

import org.jallazo.pi4j.listener.InputVerifyListener;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.query.conditions.eobjects.EObjectTypeRelationCondition;
import org.eclipse.emf.query.statements.FROM;
import org.eclipse.emf.query.statements.IQueryResult;
import org.eclipse.emf.query.statements.SELECT;
import org.eclipse.emf.query.statements.WHERE;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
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

public class PluseTriggerDetailPage implements IDetailsPage , ModifyListener {
	private IManagedForm managedForm;
	private Text txtDelay;
	/**
	 * Wraps outputPinCombo and holds the OutputPINConfiguration objects themselves, so modifyText
	 * takes the chosen pin from the viewer selection rather than parsing the combo text.
	 */
	private ComboViewer comboViewer;
	private Combo outputPinCombo;
	private Combo cmbPinState;
	private PulseTrigger pulseTrigger;
	private PIConfigurationFormPage piConfigurationFormPage;

	/**
	 * Shows each output pin configuration by its name in the combo; any other element falls back
	 * to LabelProvider's default text.
	 */
	private static class ViewerLabelProvider extends LabelProvider {
		@Override
		public Image getImage(Object element) {
			
			return super.getImage(element);
		}
		@Override
		public String getText(Object element) {
			if(element instanceof OutputPINConfiguration)
			{
				OutputPINConfiguration outputPINConfiguration=(OutputPINConfiguration)element;
				return outputPINConfiguration.getName();
			}
			else
			return super.getText(element);
		}
	}
	
	public PluseTriggerDetailPage(PIConfigurationFormPage piConfigurationFormPage) {
		this.piConfigurationFormPage = piConfigurationFormPage;
	}
	public void initialize(IManagedForm form) {
		managedForm = form;
		
	}

	public void createContents(Composite parent) {
		FormToolkit toolkit = managedForm.getToolkit();
		parent.setLayout(new FillLayout());
		
		Section sctnPluseTriggerDetails = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		sctnPluseTriggerDetails.setText("Pluse Trigger Details");
		
		Composite composite = toolkit.createComposite(sctnPluseTriggerDetails, SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnPluseTriggerDetails.setClient(composite);
		composite.setLayout(new GridLayout(2, false));
		
		Label lblDelay = new Label(composite, SWT.NONE);
		lblDelay.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblDelay, true, true);
		lblDelay.setText("Delay");
		
		txtDelay = new Text(composite, SWT.BORDER);
		// The placeholder is set before the modify listener is attached below, so modifyText never
		// receives it.
		txtDelay.setText("delay");
		txtDelay.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// modifyText uses only this feature's type, EInt, to recognise the field; the value itself
		// is written with setDelay.
		txtDelay.setData("EAttribute", PI4JModelPackage.eINSTANCE.getPinState_Delay());
		InputVerifyListener verifyListener=new InputVerifyListener();
		txtDelay.addVerifyListener(verifyListener);
		txtDelay.addModifyListener(this);
		toolkit.adapt(txtDelay, true, true);
		
		Label lblOutputpin = new Label(composite, SWT.NONE);
		lblOutputpin.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblOutputpin, true, true);
		lblOutputpin.setText("OutputPIN");
		
		comboViewer = new ComboViewer(composite, SWT.READ_ONLY);
		outputPinCombo = comboViewer.getCombo();
		outputPinCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		outputPinCombo.setData("EAttribute", PI4JModelPackage.eINSTANCE.getTrigger_OutputPin());
		outputPinCombo.addModifyListener(this);
		toolkit.paintBordersFor(outputPinCombo);
		
		Label lblPinstate = new Label(composite, SWT.NONE);
		lblPinstate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblPinstate, true, true);
		lblPinstate.setText("PIN State");
		
		cmbPinState = new Combo(composite, SWT.READ_ONLY);
		cmbPinState.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		List<PIN_STATE_ENUM> pin_STATE_ENUMs = PIN_STATE_ENUM.VALUES;
		
		for (PIN_STATE_ENUM pin_STATE_ENUM : pin_STATE_ENUMs) {
			cmbPinState.add(pin_STATE_ENUM.getLiteral());
		}
		cmbPinState.setData("EAttribute", PI4JModelPackage.eINSTANCE.getPinState_PinState());
		cmbPinState.addModifyListener(this);
		toolkit.adapt(cmbPinState);
		toolkit.paintBordersFor(cmbPinState);
		// Both providers have to be in place before selectionChanged calls setInput, because a
		// JFace structured viewer asserts that it has a content provider when given input.
		// ArrayContentProvider accepts the Set the query returns as a collection.
		comboViewer.setLabelProvider(new ViewerLabelProvider());
		comboViewer.setContentProvider(ArrayContentProvider.getInstance());
	
	}

	public void dispose() {
		
	}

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
		  // The trigger is stored first because the setText calls that follow fire ModifyEvents,
		  // and modifyText writes them into pulseTrigger. They write back the same pin state and
		  // delay, but markEditorDirty is still called.
		  pulseTrigger=(PulseTrigger)sel.getFirstElement();
		  cmbPinState.setText(pulseTrigger.getPinState().getLiteral());
		  txtDelay.setText(Integer.toString(pulseTrigger.getDelay()));
		
		  // collect all output pin configurations below the trigger's grandparent
		  FROM from = new FROM(pulseTrigger.eContainer().eContainer());
			WHERE where = new WHERE(
					new EObjectTypeRelationCondition(PI4JModelPackage.eINSTANCE.getOutputPINConfiguration()));
			SELECT statement = new SELECT(from, where);
			IQueryResult queryResult = statement.execute();
			Set<? extends EObject> eObjects = queryResult.getEObjects();
			
			// The WHERE condition limits the results to OutputPINConfiguration objects, and this
			// cast relies on that; the loop only prints each name to standard output.
			for (EObject eObject : eObjects) {
				System.out.println(((OutputPINConfiguration) eObject).getName());

			}
				comboViewer.setInput(eObjects);
				
			// When the trigger has no output pin, no item is selected explicitly.
			if(pulseTrigger.getOutputPin()!=null)
			{
				comboViewer.setSelection(new StructuredSelection(pulseTrigger.getOutputPin()));
			}
		  update();
	}
	public void modifyText(ModifyEvent e) {
		if (e.widget instanceof Text) {
			Text textControl=(Text)e.widget;
			String value=textControl.getText();
			EStructuralFeature feature=(EStructuralFeature)textControl.getData("EAttribute");
			// A write needs both the EInt type and non-empty text. Clearing the field keeps the
			// old delay, while "100" sets it to 100. Text beyond int range makes parseInt throw
			// NumberFormatException.
			if (feature.getEType().getName().equals("EInt") && !value.isEmpty()) {
				pulseTrigger.setDelay(Integer.parseInt(value));
			}
		}
		else if(e.widget instanceof Combo)
		{
			Combo combo=(Combo)e.widget;
			String value=combo.getText();
			if (value!=null) {
				EStructuralFeature feature=(EStructuralFeature)combo.getData("EAttribute");
				if (feature.getEType().getName().equals("PIN_STATE_ENUM")) {
					pulseTrigger.setPinState(PIN_STATE_ENUM.get(value));
				}else if (feature.getEType().getName().equals("OutputPINConfiguration")) {
					IStructuredSelection sel=(IStructuredSelection)comboViewer.getSelection();
					Object selObj=sel.getFirstElement();
					if (selObj!=null) {
						pulseTrigger.eSet(feature,selObj);
					}
				}
			}
		}
		piConfigurationFormPage.markEditorDirty();
		
	}
}
