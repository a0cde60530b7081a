/*
 * Gives typed access to the categories screen's add button, toolbar and category list. Either
 * inflate overload builds the view tree and passes it to bind, which finds each required child
 * once and stores it in final fields. bind can also be called on a tree inflated elsewhere. A
 * missing child fails inside bind, not later when it is used.
 */
package com.zalroria.newtodos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalroria.newtodos.R;

public final class ActivityCategoriesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addCategoryButton;

  @NonNull
  public final Toolbar categoriesToolbar;

  @NonNull
  public final RecyclerView categoryList;

  private ActivityCategoriesBinding(@NonNull LinearLayout rootView,
      @NonNull Button addCategoryButton, @NonNull Toolbar categoriesToolbar,
      @NonNull RecyclerView categoryList) {
    this.rootView = rootView;
    this.addCategoryButton = addCategoryButton;
    this.categoriesToolbar = categoriesToolbar;
    this.categoryList = categoryList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCategoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the parent's layout params apply to the root without adding
    // it; the root is added by hand only when attachToParent is true, and a null parent then
    // throws at addView.
    View root = inflater.inflate(R.layout.activity_categories, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCategoriesBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so breaking out of this block leaves id holding the
    // first ID that was not found.
    missingId: {
      id = R.id.add_category_button;
      Button addCategoryButton = ViewBindings.findChildViewById(rootView, id);
      if (addCategoryButton == null) {
        break missingId;
      }

      id = R.id.categories_toolbar;
      Toolbar categoriesToolbar = ViewBindings.findChildViewById(rootView, id);
      if (categoriesToolbar == null) {
        break missingId;
      }

      id = R.id.category_list;
      RecyclerView categoryList = ViewBindings.findChildViewById(rootView, id);
      if (categoryList == null) {
        break missingId;
      }

      // Throws ClassCastException if the supplied root is not a LinearLayout.
      return new ActivityCategoriesBinding((LinearLayout) rootView, addCategoryButton,
          categoriesToolbar, categoryList);
    }
    // getResourceName turns the number into a readable name such as
    // "com.zalroria.newtodos:id/category_list", so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
