/*
 * Provides the details section for an InputPINConfiguration: a name field, true/false combos for
 * callback trigger and pin listener, a combo of PULL_SELECT_ENUM literals, and a pin chooser
 * backed by a ComboViewer. Each editing widget is tagged with its EMF feature under "EAttribute",
 * and modifyText picks a conversion from that feature's type name before setting the value with
 * eSet and calling markEditorDirty. selectionChanged loads the selected configuration, then runs
 * EMF Query over the resource contents to find PIN objects. It offers only the pins that nothing
 * references, plus the configuration's own pin. initialize must come before createContents, and
 * selectionChanged before any edit.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.InputPINConfiguration;
import PI4JModel.PI4JModelPackage;
import PI4JModel.PIN;
import PI4JModel.PULL_SELECT_ENUM;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jallazo.pi4j.listener.InputVerifyListener;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.query.conditions.eobjects.EObjectCondition;
import org.eclipse.emf.query.conditions.eobjects.EObjectTypeRelationCondition;
import org.eclipse.emf.query.conditions.eobjects.structuralfeatures.EObjectReferencerCondition;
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

public class InputPINConfigurationDetailPage implements IDetailsPage,ModifyListener{
	private IManagedForm managedForm;
	private Text txtName;
	private ComboViewer comboViewer;
	/**
	 * The configuration being edited; it is set by selectionChanged and written to by modifyText.
	 */
	private InputPINConfiguration inputPINConfiguration;
	private PIConfigurationFormPage piConfigurationFormPage;
	private Combo callbacktrigger;
	private Combo pinlistener;
	private Combo pullselect;

	/**
	 * Labels PIN elements in the pin combo as name, colon, pin number, so a pin named "GPIO" with
	 * number 4 shows as "GPIO:4"; any other element falls back to LabelProvider's text.
	 */
	private static class ViewerLabelProvider extends LabelProvider
	{

		@Override
		public Image getImage(Object element)
		{


			return super.getImage(element);
		}

		@Override
		public String getText(Object element)
		{

			if(element instanceof PIN)
			{

				PIN pin=(PIN) element;
				return pin.getName()+":"+pin.getPinno();

			}
			return super.getText(element);
		}

	}
	public InputPINConfigurationDetailPage(PIConfigurationFormPage piConfigurationFormPage)
	{

		this.piConfigurationFormPage=piConfigurationFormPage;
	}

	@Override
	public void initialize(IManagedForm form) {

		managedForm = form;

	}

	@Override
	public void createContents(Composite parent) {

		FormToolkit toolkit=managedForm.getToolkit();
		parent.setLayout(new FillLayout());

		Section sctnInputPinConfiguration = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		sctnInputPinConfiguration.setText("Input PIN Configuration Details");

		Composite composite=toolkit.createComposite(sctnInputPinConfiguration, SWT.NONE);

		toolkit.paintBordersFor(composite);
		sctnInputPinConfiguration.setClient(composite);
		composite.setLayout(new GridLayout(2, false));

		Label lblname = new Label(composite, SWT.NONE);
		lblname.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,false, 1, 1));
		toolkit.adapt(lblname, true, true);
		lblname.setText("Name");

		txtName = new Text(composite, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,1, 1));
		txtName.setData("EAttribute",PI4JModelPackage.eINSTANCE.getInputPINConfiguration_Name());
		// Only the name field gets the verify listener; the other inputs are read-only combos.
		InputVerifyListener verifyListener=new InputVerifyListener();
		txtName.addVerifyListener(verifyListener);
		txtName.addModifyListener(this);
		toolkit.adapt(txtName, true, true);

		Label lblCallbackTrigger = new Label(composite, SWT.NONE);
		lblCallbackTrigger.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblCallbackTrigger, true, true);
		lblCallbackTrigger.setText("CallBack Trigger");

		callbacktrigger = new Combo(composite, SWT.READ_ONLY);
		// These items are the strings Boolean.toString yields, so the setText calls in
		// selectionChanged match an item.
		callbacktrigger.setItems(new String[] {"true", "false"});
		callbacktrigger.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,1, 1));
		toolkit.adapt(callbacktrigger);
		callbacktrigger.setData("EAttribute",PI4JModelPackage.eINSTANCE.getInputPINConfiguration_CallBackTrigger());
		callbacktrigger.addModifyListener(this);

		toolkit.paintBordersFor(callbacktrigger);

		Label lblpinlistener = new Label(composite, SWT.NONE);
		lblpinlistener.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		toolkit.adapt(lblpinlistener, true, true);
		lblpinlistener.setText("Pin Listener");

		pinlistener = new Combo(composite, SWT.READ_ONLY);
		pinlistener.setItems(new String[] {"true", "false"});
		pinlistener.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,1, 1));
		pinlistener.setData("EAttribute",PI4JModelPackage.eINSTANCE.getInputPINConfiguration_PinListener());
		pinlistener.addModifyListener(this);

		toolkit.adapt(pinlistener);
		toolkit.paintBordersFor(pinlistener);

		Label lblpullselect = new Label(composite, SWT.NONE);
		lblpullselect.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblpullselect, true, true);
		lblpullselect.setText("Pull Select");

		pullselect = new Combo(composite, SWT.READ_ONLY);
		pullselect.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,1, 1));

		// The items are the literals of every PULL_SELECT_ENUM value in list order; modifyText
		// turns the chosen literal back into the enum with PULL_SELECT_ENUM.get.
		List<PULL_SELECT_ENUM> pullselects=PULL_SELECT_ENUM.VALUES;
		for(PULL_SELECT_ENUM pull_SELECT_ENUM:pullselects)
		{
			pullselect.add(pull_SELECT_ENUM.getLiteral());

		}
		pullselect.setData("EAttribute",PI4JModelPackage.eINSTANCE.getInputPINConfiguration_PullSelect());
		pullselect.addModifyListener(this);
		toolkit.adapt(pullselect);
		toolkit.paintBordersFor(pullselect);


		Label lblPin = new Label(composite, SWT.NONE);
		lblPin.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblPin, true, true);
		lblPin.setText("PIN");

		// The viewer's items are supplied later, by setInput in selectionChanged, and are labelled
		// by ViewerLabelProvider.
		comboViewer = new ComboViewer(composite, SWT.READ_ONLY);

		Combo pincombo=comboViewer.getCombo();

		pincombo.setData("EAttribute",PI4JModelPackage.eINSTANCE.getInputPINConfiguration_Pin());
		// Changes in this combo also reach modifyText, where the feature type named "PIN" makes it
		// read the viewer's selected object instead of the label text.
		pincombo.addModifyListener(this);
		pincombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,1, 1));

		toolkit.paintBordersFor(pincombo);
		comboViewer.setLabelProvider(new ViewerLabelProvider());
		comboViewer.setContentProvider(ArrayContentProvider.getInstance());

	}

	@Override
	public void dispose() {

	}

	@Override
	public void setFocus() {

	}

	/**
	 * The body is empty, so refresh and the end of selectionChanged do nothing more.
	 */
	private void update()
	{


	}
	@Override
	public boolean setFormInput(Object input) {
		// Returning false tells the managed form that the page did not act on the form input; the
		// configuration comes only from selectionChanged.
		return false;

	}

	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {

		IStructuredSelection structuredSelection=(IStructuredSelection) selection;
		// An empty selection yields null, and the getName call below then throws; a non-matching
		// element throws ClassCastException.
		inputPINConfiguration= (InputPINConfiguration) structuredSelection.getFirstElement();

		if(inputPINConfiguration.getName()!=null){

			txtName.setText(inputPINConfiguration.getName());
		}
		else
		{
			// The name field's modify listener is attached, so this default is also written into
			// the configuration by modifyText.
			txtName.setText("InputPIN");
		}
		callbacktrigger.setText(Boolean.toString(inputPINConfiguration.isCallBackTrigger()));
		pinlistener.setText(Boolean.toString(inputPINConfiguration.isPinListener()));
		// In a read-only combo, setText selects the item whose literal matches, which fits the
		// literals added in createContents.
		pullselect.setText(inputPINConfiguration.getPullSelect().getLiteral());

		//mark used pins

		FROM from=new FROM(inputPINConfiguration.eResource().getContents());
		// The query matches objects whose type is the PIN class from the model package.
		EObjectCondition condition=new EObjectTypeRelationCondition(PI4JModelPackage.eINSTANCE.getPIN());
		WHERE where=new WHERE(condition);
		SELECT select=new SELECT(from, where);
		IQueryResult result=select.execute();
		Set<? extends EObject>  pins=result.getEObjects();

		FROM fromTemp=new FROM(inputPINConfiguration.eResource().getContents());
		List<PIN> usedPins=new ArrayList<PIN>();
		List<Object> availablePins=new ArrayList<Object>();

		for(EObject eObject : pins)
		{
			// The query finds any object in the resource contents that references this pin; one
			// hit is enough to count the pin as used. For example, with pins P1, P2 and P3, where
			// this configuration holds P2 and another object holds P3, only P1 is left as
			// available.
			EObjectCondition temp=new EObjectReferencerCondition(eObject);
			WHERE whereTemp=new WHERE(temp);
			SELECT selectTemp=new SELECT(fromTemp, whereTemp);
			IQueryResult resultTemp=selectTemp.execute();
			Set<? extends EObject> set=resultTemp.getEObjects();
			Iterator<? extends EObject> iterator=set.iterator();

			if(iterator.hasNext())
			{
				usedPins.add((PIN) eObject);
				continue;

			}
			availablePins.add(eObject);

		}
		if(inputPINConfiguration.getPin()!=null)
		{
			// The configuration references its own pin, so the loop counts that pin as used;
			// adding it here keeps the current choice in the list.
			availablePins.add(inputPINConfiguration.getPin());
		}

		// ArrayContentProvider turns the list into the combo's items, replacing whatever the
		// previous selection had shown.
		comboViewer.setInput(availablePins);

		if(inputPINConfiguration.getPin()!=null)
		{

			// Selecting the object, rather than setting text, shows the current pin using its
			// ViewerLabelProvider label.
			comboViewer.setSelection(new StructuredSelection(inputPINConfiguration.getPin()));
		}


		update();

	}

	@Override
	public void commit(boolean onSave) {

	}

	@Override
	public boolean isDirty() {

		// The page always reports itself clean; edits are signalled through markEditorDirty in
		// modifyText.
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
	public void modifyText(ModifyEvent e)
	{


		if(e.widget instanceof Text)
		{


			Text source=(Text) e.widget;
			String value=source.getText();
			EStructuralFeature feature=(EStructuralFeature) source.getData("EAttribute");

			if(feature.getEType().getName().equals("EInt"))
			{
				// Taken only when the feature's type is named EInt; text that is not an int, such
				// as "" or "7x", makes parseInt throw, and nothing is set.
				inputPINConfiguration.eSet(feature, Integer.parseInt(value));
			}
			else
			{
				inputPINConfiguration.eSet(feature, value);
			}
		}
		else if(e.widget instanceof Combo)
		{

			Combo combo=(Combo) e.widget;
			String text=combo.getText();
			if(text!=null)
			{

				EStructuralFeature feature=(EStructuralFeature) combo.getData("EAttribute");

				// The type name picks the conversion in a fixed order: EBoolean, then
				// PULL_SELECT_ENUM, then PIN, and finally the raw text for any other type.
				if(feature.getEType().getName().equals("EBoolean"))
				{

					// Only "true", in any case, gives true; empty or other text gives false.
					inputPINConfiguration.eSet(feature, Boolean.parseBoolean(text));
				}
				else if(feature.getEType().getName().equals("PULL_SELECT_ENUM"))
				{
					inputPINConfiguration.eSet(feature, PULL_SELECT_ENUM.get(text));

				}
				else if(feature.getEType().getName().equals("PIN"))
				{

					// The pin combo's text is only a label such as "GPIO:4", so the PIN object is
					// taken from the viewer's selection.
					Object selection=((IStructuredSelection) comboViewer.getSelection()).getFirstElement();
					// With no viewer selection, the pin reference stays unchanged.
					if(selection!=null)
					{

						inputPINConfiguration.eSet(feature, selection);
					}
				}
				else
				{

					// Any other feature type receives the combo text as it stands.
					inputPINConfiguration.eSet(feature, text);
				}


			}

		}
		// This is reached for every Text or Combo event, including those where no value was set
		// above.
		piConfigurationFormPage.markEditorDirty();

	}


}
