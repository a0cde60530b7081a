/*
 * Gives typed access to the task editor's body text field, category spinner, toolbar, and save and
 * cancel buttons. Both inflate overloads end in bind, which checks five child IDs in order and
 * builds the holder only if all of them are found. Any missing child stops bind with a
 * NullPointerException naming that ID. An ID that matches a view of a different type is not
 * checked here and fails when the value is assigned.
 */
package com.zalroria.newtodos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.newtodos.R;

public final class ActivityTaskEditorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelTaskButton;

  @NonNull
  public final Button saveTaskButton;

  /**
   * Holds the text the user types; this holder only keeps the reference and does not read or
   * validate the content.
   */
  @NonNull
  public final EditText taskBody;

  @NonNull
  public final Spinner taskCategory;

  @NonNull
  public final Toolbar taskToolbar;

  private ActivityTaskEditorBinding(@NonNull LinearLayout rootView,
      @NonNull Button cancelTaskButton, @NonNull Button saveTaskButton,
      @NonNull EditText taskBody, @NonNull Spinner taskCategory, @NonNull Toolbar taskToolbar) {
    this.rootView = rootView;
    this.cancelTaskButton = cancelTaskButton;
    this.saveTaskButton = saveTaskButton;
    this.taskBody = taskBody;
    this.taskCategory = taskCategory;
    this.taskToolbar = taskToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTaskEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTaskEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, the returned root has no parent, and the caller must add it
    // itself, for example with setContentView. With true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_task_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTaskEditorBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first records its ID in id, so a break always reports the view that was just
    // searched for and not found.
    missingId: {
      id = R.id.cancel_task_button;
      Button cancelTaskButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelTaskButton == null) {
        break missingId;
      }

      id = R.id.save_task_button;
      Button saveTaskButton = ViewBindings.findChildViewById(rootView, id);
      if (saveTaskButton == null) {
        break missingId;
      }

      id = R.id.task_body;
      EditText taskBody = ViewBindings.findChildViewById(rootView, id);
      if (taskBody == null) {
        break missingId;
      }

      id = R.id.task_category;
      Spinner taskCategory = ViewBindings.findChildViewById(rootView, id);
      if (taskCategory == null) {
        break missingId;
      }

      id = R.id.task_toolbar;
      Toolbar taskToolbar = ViewBindings.findChildViewById(rootView, id);
      if (taskToolbar == null) {
        break missingId;
      }

      // Every child has been found by this point; the only remaining failure is a
      // ClassCastException if the root is not a LinearLayout.
      return new ActivityTaskEditorBinding((LinearLayout) rootView, cancelTaskButton,
          saveTaskButton, taskBody, taskCategory, taskToolbar);
    }
    // For example, a layout without task_category stops at that check, and the message ends in
    // "id/task_category".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
