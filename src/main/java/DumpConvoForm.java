/**
 * Reports a conversation using a nickname field, a reason drop-down with fixed options, and a
 * button. Choosing "Other" inserts a second text field just before the button; any other choice
 * removes it. Pressing the button runs onFieldChanged on each present text field: a blank one gets
 * status 0 with an error and takes focus, and a filled one gets status 1. Only when every present
 * field has status 1 does sendCrcd go out, with the id from setConvo, the nickname, the selected
 * reason index and the other-reason text or null. The form then goes back.
 */
public class DumpConvoForm extends ListScreen2 implements ItemListener, SelectionListener, DateListener {
	private ValidatedTextField nickNameField = 
		new ValidatedTextField("txtNickName", "Nick name:", 150, null, this, this, true);

	private ValidatedTextField otherReasonField;
	private DropDownField reasonChoice = new DropDownField("Reason", this);
	private TextButton dumpButton;
	private String convoId;

	public DumpConvoForm() {
		super("Dump Convo");
		String[] options = new String[] {"Abuse", "Advertising", "Female in male room", "Fighting", "Hit and run",
		"Improper nickname", "Insulting", "Male in female room", "Nickname cloning", "Profanity", "Racism", "Sex talk",
		"Spamming", "Spamming reports", "Test", "Too old for room", "Underage", "Upsetting room", "Vulgarity", "Wrong language", "Other"};
		reasonChoice.setText("Please select...");
		
		for (int i = 0; i < options.length; i++) {
			reasonChoice.addOption(options[i]);
		}

		dumpButton = new TextButton("Dump Convo", this);
		
		appendItem(nickNameField);
		appendItem(reasonChoice);
		appendItem(dumpButton);
	}

	public void setConvo(String convoId) {
		this.convoId = convoId;
		focusItem(nickNameField);
		setParentScreen(Ads.chatForm);
		showScreen();
	}

	public void onItemAction(ListItem item) {
		if (item == dumpButton) {
			onFieldChanged((DateItem) nickNameField);
			if (otherReasonField != null) {
				onFieldChanged((DateItem) otherReasonField);
				if (otherReasonField.getStatus() != 1) {
					return;
				}
			}

			if (nickNameField.getStatus() != 1) {
				return;
			}

			ServerConnection.getInstance().sendCrcd(convoId, nickNameField.getText(), reasonChoice.getSelectedIndex(),
				otherReasonField == null ? null : otherReasonField.getText());
			goBack();
		}
	}

	public void onSelectionChanged(DropDownField field, String value) {
		if (!StringUtil.isEmpty(value) && value.equals("Other")) {
			otherReasonField = new ValidatedTextField("txtOther", "Reason: ", 150, null, this, this, true);
			insertItem(otherReasonField, size() - 1);
			focusItem(otherReasonField);
		} else {
			// The reference is cleared here, so a removed "Other" field no longer counts during
			// validation in onItemAction.
			removeItem(otherReasonField);
			otherReasonField = null;
		}

		requestListRedraw();
	}

	public void onFieldChanged(DateItem field) {
		if (field == nickNameField) {
			if (StringUtil.isEmpty(nickNameField.getText())) {
				nickNameField.setValue((byte) 0, "Field cannot be blank");
				focusItem(nickNameField);
				return;
			} else {
				nickNameField.setValue((byte) 1, null);
			}
		}

		if (field == otherReasonField) {
			if (StringUtil.isEmpty(otherReasonField.getText())) {
				otherReasonField.setValue((byte) 0, "Field cannot be blank");
				focusItem(otherReasonField);
				return;
			} else {
				otherReasonField.setValue((byte) 1, null);
			}
		}
	}

	public void onFieldStateChanged(DateItem field, boolean hasFocus) {
	}
}
