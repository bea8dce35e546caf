/*
 * Exercises fragment transactions in a Robolectric activity. It checks that an added fragment's
 * view lands in the container found by id through the activity's mContainer (the anonymous
 * Activity$1). It checks when that host reports a view. It checks which views the enter and
 * shared-element transitions target on the first pre-draw after a replace with a shared element.
 * HeroFragment supplies one named view and one unnamed view. Recorded logs each addTarget call and
 * returns itself from clone, so the test can read what the transaction targeted. All tests build
 * their activity from the one controller field.
 */
package android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.transition.Fade;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {
  /**
   * Any id works, as long as the container view carries it and the transactions name it.
   */
  private static final int CONTAINER = 42;

  /** A fragment whose view holds a view named "hero" and one other view. */
  public static class HeroFragment extends Fragment {
    View hero;
    View other;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
      LinearLayout layout = new LinearLayout(getActivity());
      hero = new View(getActivity());
      hero.setTransitionName("hero");
      other = new View(getActivity());
      layout.addView(hero);
      layout.addView(other);
      return layout;
    }
  }

  /** Keeps the views that the transaction targets; it works on this instance, not on a clone. */
  public static class Recorded extends Fade {
    final List<View> added = new ArrayList<>();

    @Override
    public Transition addTarget(View target) {
      added.add(target);
      return super.addTarget(target);
    }

    @Override
    public Transition clone() {
      // Returning this means any clone taken of the transition shares added with the test's
      // instance.
      return this;
    }
  }

  private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);

  private FrameLayout showContainer() {
    // setup() takes the activity through create, start and resume, so the fragment manager is
    // active before any commit.
    Activity activity = controller.setup().get();
    FrameLayout container = new FrameLayout(activity);
    container.setId(CONTAINER);
    activity.setContentView(container);
    return container;
  }

  @Test
  public void anAddedFragmentsViewIsPlacedInItsContainer() {
    FrameLayout container = showContainer();
    HeroFragment fragment = new HeroFragment();

    controller.get().getFragmentManager().beginTransaction().add(CONTAINER, fragment).commit();
    // Runs the committed transaction now, so the assertions below see its effect without idling a
    // looper.
    controller.get().getFragmentManager().executePendingTransactions();

    // The host's findViewById reaches the activity's own views, which is how the container id is
    // resolved.
    assertTrue(controller.get().mContainer instanceof Activity$1);
    assertSame(container, controller.get().mContainer.findViewById(CONTAINER));
    assertSame(container, fragment.getView().getParent());
  }

  @Test
  public void theHostHasAViewOnlyOnceTheWindowHasADecorView() {
    // The host is read before create(), so it already exists once the activity object is built.
    Activity$1 host = (Activity$1) controller.get().mContainer;
    assertFalse(host.hasView());

    controller.create();
    // Create alone leaves the window without a decor view; the setContentView call below is what
    // makes hasView turn true.
    assertFalse(host.hasView());

    controller.get().setContentView(new FrameLayout(controller.get()));
    assertTrue(host.hasView());
  }

  /**
   * Adds a first fragment, then replaces it with in, mapping out.hero to sharedName. Both target
   * lists are cleared at the end, so only the addTarget calls made on the next pre-draw are
   * recorded.
   */
  private void replaceWithTransitions(FrameLayout container, HeroFragment in, Recorded enter,
      Recorded shared, String sharedName) {
    HeroFragment out = new HeroFragment();
    FragmentManager manager = controller.get().getFragmentManager();
    manager.beginTransaction().add(CONTAINER, out).commit();
    // The first add must run before the replace, so out.hero exists and is attached when
    // addSharedElement names it.
    manager.executePendingTransactions();
    in.setEnterTransition(enter);
    in.setSharedElementEnterTransition(shared);
    manager.beginTransaction().replace(CONTAINER, in).addSharedElement(out.hero, sharedName).commit();
    manager.executePendingTransactions();
    enter.added.clear();
    shared.added.clear();
  }

  @Test
  public void onFirstPreDrawTheTransitionsTargetTheNamedAndTheEnteringViews() {
    FrameLayout container = showContainer();
    HeroFragment in = new HeroFragment();
    Recorded enter = new Recorded();
    Recorded shared = new Recorded();
    List<View> ended = new ArrayList<>();
    in.setEnterSharedElementCallback(new SharedElementCallback() {
      @Override
      public void onSharedElementEnd(List<String> names, List<View> elements, List<View> snapshots) {
        ended.addAll(elements);
      }
    });
    replaceWithTransitions(container, in, enter, shared, "hero");

    // false means no pre-draw listener cancelled this draw.
    assertFalse("no draw is cancelled", container.getViewTreeObserver().dispatchOnPreDraw());

    assertEquals(Collections.singletonList(in.hero), shared.added);
    assertEquals(Arrays.asList(in.other), enter.added);
    // The callback set on the entering fragment receives its own hero view as the ended shared
    // element.
    assertEquals("the entering fragment hears the end", Collections.singletonList(in.hero), ended);

    enter.added.clear();
    shared.added.clear();
    container.getViewTreeObserver().dispatchOnPreDraw();
    // A second pre-draw adds no targets, showing the listener that set them ran only once.
    assertTrue("the listener ran once", enter.added.isEmpty() && shared.added.isEmpty());
  }

  @Test
  public void withNoNamedViewTheSharedTransitionTargetsThePlaceholder() {
    FrameLayout container = showContainer();
    HeroFragment in = new HeroFragment();
    Recorded enter = new Recorded();
    Recorded shared = new Recorded();
    // No view in the entering fragment carries the name "nowhere".
    replaceWithTransitions(container, in, enter, shared, "nowhere");

    container.getViewTreeObserver().dispatchOnPreDraw();

    assertEquals(1, shared.added.size());
    // The shared transition still gets exactly one target, and that target is a detached view
    // rather than either of in's views.
    assertNull(shared.added.get(0).getParent());
    // With no view taken by the shared transition, hero counts as an entering view too, so the
    // enter transition targets both views in layout order.
    assertEquals(Arrays.asList(in.hero, in.other), enter.added);
  }
}
