package org.jallazo.pi4j.listener;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class InputVerifyListener implements VerifyListener {

	public void verifyText(VerifyEvent event) {
		
		event.doit = false;
		
		char myChar = event.character;

		Text txtWidget = (Text) event.widget;
		
		if (txtWidget.getData("EAttribute") instanceof EAttribute)
		{
			EAttribute attrib = (EAttribute) txtWidget.getData("EAttribute");
			
			if (attrib.getEAttributeType().getName().equals("EInt"))
			{
				if (Character.isDigit(myChar))
					event.doit = true;
			} 
			else if (attrib.getEAttributeType().getName().equals("EString"))	
			{	if (Character.isJavaIdentifierPart(myChar))
					event.doit = true;
			}

			// Backspace and forward delete are taken; so is text that comes without a key, as set
			// or pasted, unless it puts anything but digits into an integer field.
			if (myChar == SWT.BS || myChar == SWT.DEL
					|| myChar == '\u0000' && (!attrib.getEAttributeType().getName().equals("EInt")
							|| event.text.matches("[0-9]*")))
				event.doit = true;

			IStatusLineManager statusLineManager = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor().getEditorSite().getActionBars().getStatusLineManager();

			if (! event.doit)
				statusLineManager.setErrorMessage("Invalid Character " + myChar + " for DataType " + attrib.getEAttributeType().getName());
			else
				statusLineManager.setErrorMessage("");
		}
	}
}
