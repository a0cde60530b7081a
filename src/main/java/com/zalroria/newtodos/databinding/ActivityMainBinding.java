/*
 * Gives typed access to every view the main task screen needs: the task list with its
 * swipe-to-refresh wrapper, the category filter, the status text, the toolbar, and the sync, trash
 * and new-task buttons. Inflating goes through bind, which checks eleven child IDs in a fixed
 * order and stops at the first one that is absent. The result holds final references to the root
 * and each child. Callers must keep the root returned by getRoot in the view hierarchy for these
 * references to be useful.
 */
package com.zalroria.newtodos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalroria.newtodos.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomActions;

  @NonNull
  public final Spinner categoryFilter;

  @NonNull
  public final Button emptyTrashButton;

  @NonNull
  public final FloatingActionButton newTaskButton;

  /**
   * This is the same object as rootView and getRoot(), exposed under its layout ID.
   */
  @NonNull
  public final LinearLayout pageRoot;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final Button syncButton;

  @NonNull
  public final RecyclerView tasksContainer;

  @NonNull
  public final SwipeRefreshLayout tasksSwipeRefresh;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final Button trashBackButton;

  @NonNull
  public final Button trashButton;

  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bottomActions, @NonNull Spinner categoryFilter,
      @NonNull Button emptyTrashButton, @NonNull FloatingActionButton newTaskButton,
      @NonNull LinearLayout pageRoot, @NonNull TextView statusText, @NonNull Button syncButton,
      @NonNull RecyclerView tasksContainer, @NonNull SwipeRefreshLayout tasksSwipeRefresh,
      @NonNull Toolbar toolbar, @NonNull Button trashBackButton, @NonNull Button trashButton) {
    this.rootView = rootView;
    this.bottomActions = bottomActions;
    this.categoryFilter = categoryFilter;
    this.emptyTrashButton = emptyTrashButton;
    this.newTaskButton = newTaskButton;
    this.pageRoot = pageRoot;
    this.statusText = statusText;
    this.syncButton = syncButton;
    this.tasksContainer = tasksContainer;
    this.tasksSwipeRefresh = tasksSwipeRefresh;
    this.toolbar = toolbar;
    this.trashBackButton = trashBackButton;
    this.trashButton = trashButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A null parent is allowed only while attachToParent is false; otherwise addView below throws.
    // Passing the parent while keeping attachToRoot false lets the root receive the parent's
    // layout params before it is added explicitly.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and each one records its ID first, so a layout missing both
    // sync_button and toolbar reports sync_button, the earlier of the two.
    missingId: {
      id = R.id.bottom_actions;
      LinearLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
      if (bottomActions == null) {
        break missingId;
      }

      id = R.id.category_filter;
      Spinner categoryFilter = ViewBindings.findChildViewById(rootView, id);
      if (categoryFilter == null) {
        break missingId;
      }

      id = R.id.empty_trash_button;
      Button emptyTrashButton = ViewBindings.findChildViewById(rootView, id);
      if (emptyTrashButton == null) {
        break missingId;
      }

      id = R.id.new_task_button;
      FloatingActionButton newTaskButton = ViewBindings.findChildViewById(rootView, id);
      if (newTaskButton == null) {
        break missingId;
      }

      // pageRoot is not searched for because it names the root view itself. The root is cast
      // directly, so it never triggers the missing-ID path, but a root that is not a LinearLayout
      // throws ClassCastException here.
      LinearLayout pageRoot = (LinearLayout) rootView;

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.sync_button;
      Button syncButton = ViewBindings.findChildViewById(rootView, id);
      if (syncButton == null) {
        break missingId;
      }

      id = R.id.tasks_container;
      RecyclerView tasksContainer = ViewBindings.findChildViewById(rootView, id);
      if (tasksContainer == null) {
        break missingId;
      }

      id = R.id.tasks_swipe_refresh;
      SwipeRefreshLayout tasksSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (tasksSwipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.trash_back_button;
      Button trashBackButton = ViewBindings.findChildViewById(rootView, id);
      if (trashBackButton == null) {
        break missingId;
      }

      id = R.id.trash_button;
      Button trashButton = ViewBindings.findChildViewById(rootView, id);
      if (trashButton == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as pageRoot, so both fields refer to
      // one view.
      return new ActivityMainBinding((LinearLayout) rootView, bottomActions, categoryFilter,
          emptyTrashButton, newTaskButton, pageRoot, statusText, syncButton, tasksContainer,
          tasksSwipeRefresh, toolbar, trashBackButton, trashButton);
    }
    // Runs only after a break, when id holds the failing ID. The resource name, for example
    // "com.zalroria.newtodos:id/trash_button", is placed in the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
