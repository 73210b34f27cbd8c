/*
 * Edits one SetTrigger through a read-only combo of PIN_STATE_ENUM literals and a ComboViewer
 * offering the OutputPINConfiguration objects that an EMF query finds under the trigger's
 * grandparent container. selectionChanged acts only on SetTriggerImpl selections: it stores the
 * trigger, shows its pin state, then fills the output pin list and preselects the current pin.
 * Each combo stores its EMF feature under the "EAttribute" key, and modifyText uses that feature's
 * type name to pick the setter before calling markEditorDirty on the owning form page. Edits go
 * straight into the model, so isDirty and commit do nothing.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.OutputPINConfiguration;
import PI4JModel.PI4JModelPackage;
import PI4JModel.PIN_STATE_ENUM;
import PI4JModel.impl.SetTriggerImpl;

import java.util.List;
import java.util.Set;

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
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class SetTriggerDetailPage implements IDetailsPage , ModifyListener {
	
	private IManagedForm managedForm;
	private PIConfigurationFormPage piConfigurationFormPage;
	private ComboViewer comboViewer;
	private Combo cmbPinState;
	/**
	 * Typed as the implementation class that selectionChanged checks for; null until such an
	 * element is selected, and modifyText writes into it.
	 */
	private SetTriggerImpl setTrigger;
	/**
	 * Shows output pin configurations by name; any other element gets LabelProvider's default
	 * text.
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
	   public SetTriggerDetailPage(PIConfigurationFormPage piConfigurationFormPage) {
		    this.piConfigurationFormPage = piConfigurationFormPage;
		  }
	public void initialize(IManagedForm form) {
		managedForm = form;
		
	}

	public void createContents(Composite parent) {
		FormToolkit toolkit = managedForm.getToolkit();
		parent.setLayout(new FillLayout());
		
		Section sctnTriggerDetails = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		sctnTriggerDetails.setText("Trigger Details");
		
		Composite composite = toolkit.createComposite(sctnTriggerDetails, SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnTriggerDetails.setClient(composite);
		composite.setLayout(new GridLayout(2, false));
		
		Label lblPinState = new Label(composite, SWT.NONE);
		lblPinState.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPinState.setText("PIN State");
		toolkit.adapt(lblPinState, true, true);
		
		cmbPinState = new Combo(composite, SWT.READ_ONLY);
		cmbPinState.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		List<PIN_STATE_ENUM> pin_STATE_ENUMs = PIN_STATE_ENUM.VALUES;
		for (PIN_STATE_ENUM pin_STATE_ENUM : pin_STATE_ENUMs) {
			cmbPinState.add(pin_STATE_ENUM.getLiteral());
		}
		// The stored feature's type name, PIN_STATE_ENUM, sends this combo's edits to setPinState
		// in modifyText.
		cmbPinState.setData("EAttribute", PI4JModelPackage.eINSTANCE.getPinState_PinState());
		cmbPinState.addModifyListener(this);
		toolkit.adapt(cmbPinState);
		toolkit.paintBordersFor(cmbPinState);
		
		Label lblOutputPin = new Label(composite, SWT.NONE);
		lblOutputPin.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblOutputPin, true, true);
		lblOutputPin.setText("OutputPIN");
		
		comboViewer = new ComboViewer(composite, SWT.READ_ONLY);
		Combo outputPinCombo = comboViewer.getCombo();
		outputPinCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// This feature's type name sends edits from this combo to the branch that reads the viewer
		// selection and stores it with eSet.
		outputPinCombo.setData("EAttribute", PI4JModelPackage.eINSTANCE.getTrigger_OutputPin());
		outputPinCombo.addModifyListener(this);
		toolkit.paintBordersFor(outputPinCombo);
		// The content provider must be set before selectionChanged passes the query result to
		// setInput; ArrayContentProvider takes that Set as a collection.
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
		  update();
		  Object firstElement=sel.getFirstElement();
		  // Any other selected type is ignored, so the previous trigger and the widget contents
		  // stay as they were.
		  if(firstElement instanceof SetTriggerImpl)
		  {
			  // Assigned before cmbPinState.setText because that call fires a ModifyEvent, and its
			  // handler writes into setTrigger. It writes back the same pin state but still calls
			  // markEditorDirty.
			  setTrigger=(SetTriggerImpl)firstElement;
			  cmbPinState.setText(setTrigger.getPinState().getLiteral());
			  // collect all output pin configurations below the trigger's grandparent
			  FROM from = new FROM(setTrigger.eContainer().eContainer());
				WHERE where = new WHERE(
						new EObjectTypeRelationCondition(PI4JModelPackage.eINSTANCE.getOutputPINConfiguration()));
				SELECT statement = new SELECT(from, where);
				IQueryResult queryResult = statement.execute();
				Set<? extends EObject> eObjects = queryResult.getEObjects();
				
				// The type condition limits the results to OutputPINConfiguration objects, and
				// this cast relies on that; the loop only prints their names.
				for (EObject eObject : eObjects) {
					System.out.println(((OutputPINConfiguration) eObject).getName());

				}
					comboViewer.setInput(eObjects);
					
				// When the trigger has no output pin, no item is selected explicitly.
				if(setTrigger.getOutputPin()!=null)
				{
					comboViewer.setSelection(new StructuredSelection(setTrigger.getOutputPin()));
				}
		  }
		  
	}
	/**
	 * Only the two combos register this listener, so no text-field branch is needed.
	 */
	public void modifyText(ModifyEvent e) {
		if(e.widget instanceof Combo)
		{
			Combo combo=(Combo)e.widget;
			String value=combo.getText();
			if (value!=null) {
				EStructuralFeature feature=(EStructuralFeature)combo.getData("EAttribute");
				if (feature.getEType().getName().equals("PIN_STATE_ENUM")) {
					setTrigger.setPinState(PIN_STATE_ENUM.get(value));
				}else if (feature.getEType().getName().equals("OutputPINConfiguration")) {
					IStructuredSelection sel=(IStructuredSelection)comboViewer.getSelection();
					// An empty viewer selection leaves the output pin unchanged. Any other feature
					// type is not written, yet markEditorDirty is still called.
					Object selObj=sel.getFirstElement();
					if (selObj!=null) {
						setTrigger.eSet(feature,selObj);
					}
				}
			}
		}
		piConfigurationFormPage.markEditorDirty();
		
	}
}
