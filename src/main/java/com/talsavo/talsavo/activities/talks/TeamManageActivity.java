/*
 * Runs a team management screen where the manager can change the team's banner, name and contact
 * details, invite members, remove members, hand the manager role to another member and toggle the
 * prescription-protection option. The team and its member list come in as intent extras and are
 * held in mTeam and mTeamMembers. Dialog and loader callbacks update both in place and then call
 * updateUI to redraw the title and member button. Every successful edit sets mChanged, and finish
 * uses that flag to send the edited team back to the caller.
 */
package com.talsavo.talsavo.activities.talks;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseUploadableActivity;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.loaders.TeamDataLoader;
import com.talsavo.talsavo.models.Team;
import com.talsavo.talsavo.models.TeamMember;
import com.talsavo.libs.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class TeamManageActivity extends BaseUploadableActivity {
	/**
	 * The team being edited. It is read from the "team" extra and patched field by field as server
	 * responses arrive, so the instance handed back in finish carries every confirmed edit.
	 */
	private Team mTeam = null;
	TeamDataLoader mTeamLoader;
	/**
	 * Full member list, managers included. The dialogs filter it, removals delete from it after
	 * the server confirms, and it is reloaded after the invite screen returns.
	 */
	private List<TeamMember> mTeamMembers = null;
	/**
	 * Set only after an edit has been accepted or sent. finish reads it to decide whether the
	 * caller gets RESULT_OK.
	 */
	private boolean mChanged = false;
	/**
	 * Current switch position. It is compared with the stored options flag only in finish, so
	 * toggling the switch back and forth causes no request.
	 */
	private boolean mProtectRx;
	private TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_manage);

		// Get a dataManager instance
		mTeamLoader = this.getDataManager().getTeamDataLoader();
		// Must run before any line that reads mTeam. The extras need a "team" entry as built by
		// createBundle, or the title line dereferences null.
		updateDataFromBundle(getIntent().getExtras());

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(Util.format("%s (%s)",
				getResources().getString(R.string.manager_menu), mTeam.name));

		// チームバナー画像
		ImageView imageView = (ImageView) findViewById(R.id.setting_team_banner);
		teamToImage(mTeam, imageView, R.drawable.team_banner);

		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TeamManageActivity.this.openImageIntent();
			}
		});

		final int DEFAULT_WIDTH = 960;
		final int DEFAULT_HEIGHT = 360;
		// The banner crop is set to 960 by 360, an 8:3 ratio (960 / 360 = 2.67), before either
		// banner click can open the picker.
		this.setCropOption(DEFAULT_WIDTH, DEFAULT_HEIGHT, true);

		// 編集ボタン
		Button button = (Button) findViewById(R.id.btn_team_banner_change);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TeamManageActivity.this.openImageIntent();
			}
		});

		// 集合名称変更
		button = (Button) findViewById(R.id.btn_team_name_change);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TeamManageActivity.this.editTeamNameDialog(mTeam.name);
			}
		});

		// チーム連絡先
		button = (Button) findViewById(R.id.btn_team_contact);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("team", mTeam);
				Intent intent = new Intent(TeamManageActivity.this,
						ContactSetActivity.class);
				intent.putExtras(bundle);

				// Request code 2100 is matched in onActivityResult, which copies the returned
				// contact fields into mTeam.
				startActivityForResult(intent, 2100);
			}
		});

		// EMR連携中集合では無効化
		button = (Button) findViewById(R.id.btn_team_add_member);
		// Teams with ref_emr_group above zero hide this button. The same test hides the
		// manager-assignment and member buttons and blocks removal in removeMemberAlertDialog.
		if (mTeam.ref_emr_group > 0) {
			button.setVisibility(View.GONE);
		} else {
			// メンバー追加
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Without READ_CONTACTS, the request goes out under code 1122 and
					// onRequestPermissionsResult opens the invite screen once it is granted.
					// Otherwise the invite screen opens at once.
					if (ContextCompat.checkSelfPermission(TeamManageActivity.this,
							Manifest.permission.READ_CONTACTS)
							!= PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(TeamManageActivity.this,
								new String[]{Manifest.permission.READ_CONTACTS},
								1122);
					} else {
						changeTeamInviteActivity();
					}
				}
			});
		}

		// EMR連携中集合では無効化
		button = (Button) findViewById(R.id.btn_team_assign_new_manager);
		if (mTeam.ref_emr_group > 0) {
			button.setVisibility(View.GONE);
		} else {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TeamManageActivity.this.assignNewManagerDialog(
							mTeamMembers, null);
				}
			});
		}

		// 処方せんオプションのSwitch ボタン
		mTextView = (TextView) findViewById(R.id.view_protect_rx_desc);
		Switch switchView = (Switch) findViewById(R.id.switch_protect_rx);
		switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				mProtectRx = isChecked;
				if (mProtectRx) {
					mTextView.setVisibility(View.VISIBLE);
				} else {
					mTextView.setVisibility(View.GONE);
				}
			}
		});
		// PROTECT_RX in options is the prescription flag. For example, options 3 gives true and
		// options 2 gives false. The listener is attached first, so setChecked(true) also fires it
		// and shows the description.
		mProtectRx = ((mTeam.options & Team.PROTECT_RX) != 0);
		if (mProtectRx) {
			switchView.setChecked(true);
		}

		this.updateUI();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, @NonNull String permissions[],
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked because only one permission is requested. An empty
		// array, which means the request was interrupted, is treated as a denial and shows the
		// toast.
		if (requestCode == 1122) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				changeTeamInviteActivity();
			} else {
				Toast.makeText(
						this,
						getResources().getString(R.string.toast_contact_permission),
						Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Passes the team and the account's country number to the invite screen. Code 1200 makes
	 * onActivityResult reload the member list when it returns.
	 */
	private void changeTeamInviteActivity() {
		String countryNum = getDataManager().getAccountUserLoader()
				.getCountryNumberString();
		Bundle bundle = TeamInviteActivity.createBundle(mTeam, countryNum, null);

		Intent intent = new Intent(TeamManageActivity.this,
				TeamInviteActivity.class);
		intent.putExtras(bundle);

		startActivityForResult(intent, 1200);
	}

	/**
	 * Redraws the state that edits can change: the title from mTeam.name and the member button
	 * from mTeamMembers. For example, five members with one manager show "(4)" and are enabled,
	 * while a lone manager shows "(0)" and is disabled. Each call sets a fresh click listener that
	 * replaces the previous one.
	 */
	private void updateUI() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(Util.format("%s (%s)", getResources().getString(R.string.manager_menu), mTeam.name));

		// メンバー管理ボタン
		Button memberButton = (Button) findViewById(R.id.btn_team_manager_member);
		if (mTeam.ref_emr_group > 0) {
			memberButton.setVisibility(View.GONE);
		} else {
			int count = getDroppableCount(mTeamMembers);
			memberButton.setText(Util.format("%s (%d)", getResources().getString(R.string.manage_member), count));
			memberButton.setEnabled(count != 0);
			memberButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dropMemberDialog(mTeamMembers, null);
				}
			});
		}

	}

	/**
	 * Uses the same "team" and "team_members" keys that updateDataFromBundle reads. The cast needs
	 * the list to be an ArrayList at runtime; any other List type throws ClassCastException.
	 */
	public static Bundle createBundle(Team team, List<TeamMember> teamMembers) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("team", team);
		bundle.putParcelableArrayList("team_members",
				(ArrayList<TeamMember>) teamMembers);
		return bundle;
	}

	private void updateDataFromBundle(Bundle bundle) {
		mTeam = bundle.getParcelable("team");
		mTeamMembers = bundle
				.getParcelableArrayList("team_members");
	}

	@Override
	protected void updatePictureView(String path) {
		// The image is decoded at the banner view's current width and height, so the preview
		// matches the space it fills.
		File file = new File(path);
		ImageView imageView = (ImageView) findViewById(R.id.setting_team_banner);
		imageView.setImageBitmap(Util.getScaledBitmap(imageView.getWidth(),
				imageView.getHeight(), file));
	}

	@Override
	protected void uploadPicture(String path) {
		// Only the banner field is copied from the server's answer, and the rest of mTeam is kept.
		// Setting mChanged makes finish return the new banner.
		mTeamLoader.updatePicture(mTeam.id, path,
				new DataLoader.Listener<Team>() {
					@Override
					public void onDataLoaded(final Team team) {

						mTeam.banner = team.banner;
						mChanged = true;
					}

					@Override
					public void onListDataLoaded(List<Team> teamMembers) {
					}

				});
	}

	/**
	 * Counts non-managers, the same members that dropMemberDialog offers. An empty list gives 0,
	 * which disables the member button.
	 */
	private int getDroppableCount(List<TeamMember> members) {
		int count = 0;
		for (TeamMember m : members) {
			if (m.isManager()) {
				continue;
			}
			count++;
		}
		return count;
	}

	/**
	 * Prefills the current name and puts the cursor at its end. A request is sent only when the
	 * text is non-empty and differs from beforeName, so pressing OK on an unchanged "Alpha" does
	 * nothing.
	 */
	public void editTeamNameDialog(final String beforeName) {
		final View innerView = getLayoutInflater().inflate(
				R.layout.dialog_make_team,
				(ViewGroup) findViewById(R.id.dialog_make_team_root));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.change_the_team_name);
		builder.setView(innerView);

		EditText view = (EditText) innerView.findViewById(R.id.edit_new_team_name);
		view.setText(beforeName);
		view.setSelection(view.length());

		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText editView = (EditText) innerView.findViewById(R.id.edit_new_team_name);
				String afterName = editView.getText().toString();
				if (!afterName.equals("") && !afterName.equals(beforeName)) {

					// A clone carries the new name, so mTeam keeps the old name until onDataLoaded
					// confirms the change.
					final Team team = mTeam.clone();
					team.name = afterName;
					mTeamLoader.updateTeamName(team,
							new DataLoader.Listener<Team>() {

								@Override
								public void onDataLoaded(Team newTeam) {
									mTeam.name = newTeam.name;

									TeamManageActivity.this.updateUI();
									mChanged = true;
								}

								@Override
								public void onListDataLoaded(List<Team> teamMembers) {
								}
							});
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create();
		builder.show();
	}

	/**
	 * Offers only non-managers in a single-choice list with nothing preselected. Picking one leads
	 * to a second confirmation rather than immediate removal.
	 */
	protected void dropMemberDialog(final List<TeamMember> members,
									final DataLoader.Listener<TeamMember> listener) {
		// Get a builder instance.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.manage_member));

		ArrayList<TeamMember> list = new ArrayList<TeamMember>();
		for (TeamMember a : members) {
			if (a.isManager()) {
				continue;
			}
			list.add(a);
		}

		// 配列に表示候補一覧を設定
		final TeamMemberArrayAdapter adapter = new TeamMemberArrayAdapter(
				this, list);

		// 初期選択はなし
		builder.setSingleChoiceItems(adapter, AdapterView.INVALID_POSITION, null);

		builder.setCancelable(true);
		builder.setPositiveButton(R.string.remove,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ListView lw = ((AlertDialog) dialog).getListView();
						int position = lw.getCheckedItemPosition();
						// getCheckedItemPosition gives INVALID_POSITION (-1) when nothing was
						// picked, so OK with no choice just closes the dialog.
						if (position > -1) {
							TeamMember m = (TeamMember) lw.getItemAtPosition(position);
							TeamManageActivity.this.removeMemberAlertDialog(m, mTeam);
						}
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create();
		builder.show();
	}

	private void removeMemberAlertDialog(final TeamMember m, final Team team) {
		// The message is formatted with the member's display name first and the team name second.
		if (team.ref_emr_group > 0) {
			Util.showAlert(this, R.string.cant_leave_team);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.remove_team_member_title);

			String name = getTeamMemberName(team.id, m);
			String msgFmt = getResources().getString(R.string.remove_team_member_message);
			builder.setMessage(Util.format(msgFmt, name, team.name));
			builder.setCancelable(true);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TeamManageActivity.this
									.getDataManager()
									.getTeamMemberDataLoader()
									.removeTeamMember(
											TeamManageActivity.this,
											m,
											new DataLoader.Listener<TeamMember>() {
												@Override
												public void onDataLoaded(TeamMember value) {
													// The member leaves the local list only after the
													// server reports success. updateUI then recounts, so
													// removing the last non-manager disables the button.
													mTeamMembers.remove(m);
													TeamManageActivity.this.updateUI();
													mChanged = true;
												}

												@Override
												public void onListDataLoaded(List<TeamMember> value) {
												}
											});
						}
					});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.create();
			builder.show();
		}
	}

	/**
	 * Splits the list in one pass: the manager is remembered and only entries whose isMember is
	 * true become candidates. Entries that are neither are left out. With no candidates, the
	 * dialog shows only a message and an OK button.
	 */
	protected void assignNewManagerDialog(List<TeamMember> l,
										  final DataLoader.Listener<TeamMember> listener) {
		// Get a builder instance.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.assign_new_manager));

		ArrayList<TeamMember> list = new ArrayList<TeamMember>();
		TeamMember manager = null;
		for (TeamMember m : l) {
			if (m.isManager()) {
				manager = m;
				continue;
			}
			if (m.isMember()) {
				list.add(m);
			}
		}

		if (list.size() == 0) {
			String title = getResources().getString(
					R.string.dialog_no_manager_candidate);
			builder.setMessage(title);
			builder.setCancelable(true);
			builder.setPositiveButton(android.R.string.ok, null);
		} else {
			// 配列に表示候補一覧を設定
			final TeamMemberArrayAdapter adapter = new TeamMemberArrayAdapter(
					this, list);

			// 初期選択はなし
			builder.setSingleChoiceItems(adapter, AdapterView.INVALID_POSITION, null);

			builder.setCancelable(true);
			// Copies manager into a final local so the button listener can capture it.
			final TeamMember teamManager = manager;
			builder.setPositiveButton(R.string.assign,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ListView lw = ((AlertDialog) dialog).getListView();
							int position = lw.getCheckedItemPosition();
							if (position > -1) {
								TeamMember member = (TeamMember) lw.getItemAtPosition(position);
								TeamManageActivity.this.assignManagerAlertDialog(teamManager, member, mTeam);
							}
						}
					});

			builder.setNegativeButton(android.R.string.cancel, null);
		}

		builder.create();
		builder.show();
	}

	/**
	 * Asks for confirmation before the handover. The roles are swapped in memory first, and only
	 * the promoted member is sent to the server. On success the server's authorization value is
	 * kept and the activity closes, returning the team through finish.
	 */
	private void assignManagerAlertDialog(final TeamMember manager,
										  final TeamMember teamMember, final Team team) {
		// Get a builder instance.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.assign_new_manager);

		String title = getResources().getString(
				R.string.dialog_assign_manager_message);
		builder.setMessage(title);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The swap happens before the request, so updateUI counts the new roles at
						// once. For example, the old manager now counts as droppable and the new
						// one no longer does.
						teamMember.setAsManager();
						manager.setAsMember();
						TeamManageActivity.this.updateUI();

						TeamManageActivity.this
								.getDataManager()
								.getTeamMemberDataLoader()
								.updateTeamMember(
										teamMember,
										new DataLoader.Listener<TeamMember>() {
											@Override
											public void onDataLoaded(TeamMember m) {
												teamMember.authorization = m.authorization;
												manager.setAsMember();
												TeamManageActivity.this.updateUI();
												mChanged = true;
												TeamManageActivity.this.finish();
											}

											@Override
											public void onListDataLoaded(List<TeamMember> values) {
											}
										});
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create();
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Results other than RESULT_OK are ignored, so a cancelled child screen changes nothing
		// here.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1200:
					mChanged = true;
					// The member list is refetched from the loader for this team, and the count is
					// redrawn in the same way as in updateUI.
					mTeamMembers = getDataManager().getTeamMemberDataLoader()
							.getTeamMembers(mTeam.id, null);
					int count = getDroppableCount(mTeamMembers);
					Button memberButton = (Button) findViewById(R.id.btn_team_manager_member);
					memberButton.setText(Util.format("%s (%d)",
							getResources().getString(R.string.manage_member),
							count));
					memberButton.setEnabled(count != 0);
					break;
				case 2100:
					mChanged = true;
					// Copies only the contact fields (url, phone, description, address,
					// coordinates and zoom). Name, banner and options in mTeam are left as they
					// are.
					Team team = intent.getExtras().getParcelable("team");
					mTeam.url = team.url;
					mTeam.phone_number = team.phone_number;
					mTeam.description = team.description;
					mTeam.address = team.address;
					mTeam.latitude = team.latitude;
					mTeam.longitude = team.longitude;
					mTeam.zoom = team.zoom;
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The switch state is written back here, so it reaches the server only when the activity
	 * closes. PROTECT_RX in options holds the prescription flag, and only OPTIONS is sent. A result is
	 * set only when something changed, so the caller sees RESULT_OK only after an edit.
	 */
	@Override
	public void finish() {
		// 処方せんオプションの状態がかわった場合は更新
		boolean before = ((mTeam.options & Team.PROTECT_RX) != 0);
		// A request is sent only when the switch differs from the stored bit. OR sets the
		// PROTECT_RX bit and AND NOT clears it, and neither touches other bits in options. The
		// null listener means the result is not awaited before closing.
		if (mProtectRx != before) {
			// update the team option
			if (mProtectRx) {
				mTeam.options |= Team.PROTECT_RX;
			} else {
				mTeam.options &= ~Team.PROTECT_RX;
			}
			mTeamLoader.updateTeamContact(
					mTeam,
					EnumSet.of(Team.Mask.OPTIONS),
					null);
			mChanged = true;
		}
		// 変更があれば呼び出し元へ集合を返す
		if (mChanged) {
			Intent intent = new Intent();

			Bundle bundle = new Bundle();
			bundle.putParcelable("team", mTeam);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}

	/**
	 * Shows each offered member's display name in the platform's single-choice row, whose
	 * CheckedTextView shows the selection.
	 */
	private class TeamMemberArrayAdapter extends ArrayAdapter<TeamMember> {
		private LayoutInflater _inflater = null;

		public TeamMemberArrayAdapter(Context context, List<TeamMember> objects) {
			super(context, android.R.layout.select_dialog_singlechoice, objects);
			_inflater = LayoutInflater.from(context);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when there is no recycled view, and caches its text view in a
			// holder tag so reused rows skip the lookup.
			if (convertView == null) {
				convertView = _inflater.inflate(android.R.layout.select_dialog_singlechoice, null);
				holder = new ViewHolder();
				holder.textView = (CheckedTextView) convertView.findViewById(android.R.id.text1);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TeamMember m = this.getItem(position);
			String name = getTeamMemberName(mTeam.id, m);
			holder.textView.setText(name);

			return convertView;
		}

		class ViewHolder {
			protected CheckedTextView textView;
		}
	}

	/**
	 * Shared by the removal message and the adapter rows. It prefers the account's nickname in
	 * this team and falls back to msisdn when the nickname is empty.
	 */
	private String getTeamMemberName(final long teamId, TeamMember member) {
		String name = getAccountNickName(member.account, teamId);
		if ("".equals(name)) {
			name = member.msisdn;
		}
		return name;
	}

}
