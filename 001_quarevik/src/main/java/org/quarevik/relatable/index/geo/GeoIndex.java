/*
 * Keeps objects in an R-tree keyed by the latitude/longitude box the extractor yields for each
 * object, so overlap queries can skip whole subtrees. Insertion descends to the leaf whose extent
 * grows least. It splits any node holding more than eight entries, then walks back to the root
 * fixing extents and parent links. Removal finds an entry by its recomputed box and by equality,
 * refits extents along that path and lifts a root that has one child. Each node's extent is a
 * latitude span plus a west-to-east longitude arc, or a whole-band flag once the arc wraps or
 * reaches 360 degrees.
 */
package org.quarevik.relatable.index.geo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.quarevik.relatable.selectors.GeoIntervalSelector;
import org.quarevik.relatable.selectors.Selector;
import org.quarevik.relatable.util.GeoSpan;

public class GeoIndex<T> implements GeoRelateIndex<T>, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A node splits when its ninth entry arrives, and chooseGroup then gives each half at least
	 * four entries.
	 */
	private static final int MAX_ENTRIES = 8, MIN_ENTRIES = MAX_ENTRIES / 2;
	/**
	 * Objects mapped to null are neither indexed nor removed. Removal searches by this box, so an
	 * object must yield the same box it was indexed with.
	 */
	private final Function<T, GeoSpan> boxExtractor;

	/**
	 * A leaf entry holds an object and its box. An inner entry holds only a child node, whose box
	 * is read from the child's extent through boxOf.
	 */
	private class Entry implements Serializable {
		private static final long serialVersionUID = 1L;
		final GeoSpan box;
		final T data;
		final Node child;

		Entry(GeoSpan box, T data) {
			this.box = box;
			this.data = data;
			this.child = null;
		}

		Entry(Node child) {
			this.box = null;
			this.data = null;
			this.child = child;
		}
	}

	/**
	 * Leaf nodes hold object entries and inner nodes hold child entries. A split copies the leaf
	 * flag, so both halves stay at the same level.
	 */
	private class Node implements Serializable {
		private static final long serialVersionUID = 1L;
		boolean leaf;
		List<Entry> entries = new ArrayList<>();
		// Latitude span, inclusive bounds.
		double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
		// Longitude extent, west eastward to east. If the extent
		// wraps past
		// the antimeridian, then it will not be stored, and longitudeWhole is set
		// instead.
		double west, east;
		/**
		 * west and east carry no meaning until longitudeSet is true, and once longitudeWhole is
		 * true they are ignored by area and overlap tests.
		 */
		boolean longitudeSet = false, longitudeWhole = false;
		/**
		 * Null for the root. It is reset whenever an entry moves to another node, in seedInto,
		 * splitNode, adjustTree and growRoot.
		 */
		Node parent;

		Node(boolean leaf) {
			this.leaf = leaf;
		}
	}

	private Node root;
	/**
	 * Counts indexed objects, not tree entries.
	 */
	private int size = 0;

	public GeoIndex(Function<T, GeoSpan> boxExtractor) {
		this.boxExtractor = boxExtractor;
		this.root = new Node(true);
	}

	@Override
	public void indexAll(Iterable<T> objects) {
		objects.forEach(this::indexObj);
	}

	@Override
	public void indexObj(T obj) {
		GeoSpan box = boxExtractor.apply(obj);
		if (box == null)
			return;
		insert(new Entry(box, obj));
		size++;
	}

	private void insert(Entry leafEntry) {
		Node leaf = chooseLeaf(root, leafEntry.box);
		leaf.entries.add(leafEntry);
		expandToInclude(leaf, leafEntry.box);
		// The split sibling is passed up so that the parent gains an entry for it.
		Node split = leaf.entries.size() > MAX_ENTRIES ? splitNode(leaf) : null;
		adjustTree(leaf, split);
	}

	private Node chooseLeaf(Node node, GeoSpan box) {
		if (node.leaf)
			return node;
		Entry best = null;
		double bestEnlargement = Double.POSITIVE_INFINITY, bestArea = Double.POSITIVE_INFINITY;
		for (Entry entry : node.entries) {
			double area = area(entry.child);
			double enlargement = enlargement(entry.child, box);
			// Least enlargement wins, and ties go to the smaller child. For example, two children
			// both needing 0 enlargement with areas 50 and 20 send the box into the one of area
			// 20.
			if (enlargement < bestEnlargement || (enlargement == bestEnlargement && area < bestArea)) {
				bestEnlargement = enlargement;
				bestArea = area;
				best = entry;
			}
		}
		return chooseLeaf(best.child, box);
	}

	/**
	 * Climbs one level per call from the changed node to the root. A split that reaches the root
	 * adds one level to the tree.
	 */
	private void adjustTree(Node node, Node split) {
		if (node == root) {
			if (split != null)
				growRoot(node, split);
			return;
		}
		Node parent = node.parent;
		// A full refit is used rather than widening, because a split below may have shrunk this
		// child's extent.
		refit(parent);
		if (split != null) {
			parent.entries.add(new Entry(split));
			split.parent = parent;
			expandToIncludeNode(parent, split);
			Node parentSplit = parent.entries.size() > MAX_ENTRIES ? splitNode(parent) : null;
			adjustTree(parent, parentSplit);
		} else {
			adjustTree(parent, null);
		}
	}

	private void growRoot(Node node, Node split) {
		Node newRoot = new Node(false);
		newRoot.entries.add(new Entry(node));
		node.parent = newRoot;
		newRoot.entries.add(new Entry(split));
		split.parent = newRoot;
		expandToIncludeNode(newRoot, node);
		expandToIncludeNode(newRoot, split);
		root = newRoot;
	}

	private Node splitNode(Node node) {
		List<Entry> all = new ArrayList<>(node.entries);
		int[] seeds = pickSeeds(all);
		Node group = new Node(node.leaf);
		// The overfull node is reused as the first half, so its entries and extent are cleared
		// before the saved entries are dealt out again.
		node.entries.clear();
		resetMbr(node);
		seedInto(node, all.get(seeds[0]));
		seedInto(group, all.get(seeds[1]));
		for (int i = 0; i < all.size(); i++) {
			if (i == seeds[0] || i == seeds[1])
				continue;
			Entry entry = all.get(i);
			Node target = chooseGroup(node, group, boxOf(entry), all.size());
			target.entries.add(entry);
			if (entry.child != null)
				entry.child.parent = target;
			expandToIncludeEntry(target, entry);
		}
		return group;
	}

	private void seedInto(Node node, Entry seed) {
		node.entries.add(seed);
		if (seed.child != null)
			seed.child.parent = node;
		expandToIncludeEntry(node, seed);
	}

	private void resetMbr(Node node) {
		node.south = Double.POSITIVE_INFINITY;
		node.north = Double.NEGATIVE_INFINITY;
		node.longitudeWhole = false;
		node.longitudeSet = false;
		node.west = 0;
		node.east = 0;
	}

	/**
	 * total minus both sizes is the number of entries still unplaced, including this one. With 9
	 * entries, where first holds 1, second holds 5 and 3 remain, 1 + 3 = 4 forces this entry into
	 * first so it can still reach MIN_ENTRIES.
	 */
	private Node chooseGroup(Node first, Node second, GeoSpan box, int total) {
		if (first.entries.size() + (total - first.entries.size() - second.entries.size()) <= MIN_ENTRIES)
			return first;
		if (second.entries.size() + (total - first.entries.size() - second.entries.size()) <= MIN_ENTRIES)
			return second;
		return enlargement(first, box) <= enlargement(second, box) ? first : second;
	}

	private int[] pickSeeds(List<Entry> entries) {
		int seedOne = 0, seedTwo = 1;
		double worst = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < entries.size(); i++)
			for (int j = i + 1; j < entries.size(); j++) {
				// Boxes at lat 0..10, lon 0..10 and lat 20..30, lon 20..30 waste 900 - 100 - 100 =
				// 700. The pair with the most waste seeds the two halves, so unlike entries start
				// apart.
				double wasted = combinedArea(boxOf(entries.get(i)), boxOf(entries.get(j))) - area(boxOf(entries.get(i)))
						- area(boxOf(entries.get(j)));
				if (wasted > worst) {
					worst = wasted;
					seedOne = i;
					seedTwo = j;
				}
			}
		return new int[] { seedOne, seedTwo };
	}

	@Override
	public List<T> findOverlapping(GeoSpan queryBox) {
		List<T> results = new ArrayList<>();
		if (size > 0)
			findOverlapping(root, queryBox, results);
		return results;
	}

	private void findOverlapping(Node node, GeoSpan queryBox, List<T> results) {
		if (!nodeOverlaps(node, queryBox))
			return;
		if (node.leaf) {
			for (Entry entry : node.entries)
				if (entry.box.overlaps(queryBox))
					results.add(entry.data);
			return;
		}
		for (Entry entry : node.entries)
			findOverlapping(entry.child, queryBox, results);
	}

	private boolean nodeOverlaps(Node node, GeoSpan queryBox) {
		boolean latitudes = node.south <= queryBox.northLatitude()
				&& queryBox.southLatitude() <= node.north;
		if (!latitudes)
			return false;
		// Longitude is checked against the stored arc only when the node does not cover the whole
		// band.
		return node.longitudeWhole || mbrOf(node).longitudesOverlap(queryBox);
	}

	@Override
	public Collection<T> filterWith(Selector<T> select) {
		// Only interval selectors are accepted. The selector's range then calls back into this
		// index with its query box.
		if (!(select instanceof GeoIntervalSelector<T> geoSelect))
			throw new IllegalArgumentException("GeoIndex can only filter with GeoIntervalSelector");
		return geoSelect.range().gatherMatches(this, geoSelect.queryBox());
	}

	@Override
	public void deindexObj(T obj) {
		GeoSpan box = boxExtractor.apply(obj);
		if (box == null)
			return;
		if (removeFrom(root, box, obj)) {
			size--;
			shrinkRootIfNeeded();
		}
	}

	private boolean removeFrom(Node node, GeoSpan box, T obj) {
		if (node.leaf) {
			return removeLeafEntry(node, box, obj);
		}
		for (Entry entry : node.entries)
			if (nodeOverlaps(entry.child, box) && removeFrom(entry.child, box, obj)) {
				refit(node);
				return true;
			}
		return false;
	}

	private boolean removeLeafEntry(Node node, GeoSpan box, T obj) {
		for (int i = 0; i < node.entries.size(); i++) {
			Entry entry = node.entries.get(i);
			// Both box and object must be equal, and only the first such entry is removed.
			if (entry.box.equals(box) && entry.data.equals(obj)) {
				node.entries.remove(i);
				refit(node);
				return true;
			}
		}
		return false;
	}

	private void shrinkRootIfNeeded() {
		// This loops because several levels in a row may each have a single child.
		while (!root.leaf && root.entries.size() == 1) {
			root = root.entries.get(0).child;
			root.parent = null;
		}
	}

	private void refit(Node node) {
		resetMbr(node);
		for (Entry entry : node.entries)
			expandToIncludeEntry(node, entry);
		// An empty node gets a zero-height span at latitude 0 in place of the infinite sentinels,
		// so its bounds stay finite.
		if (node.entries.isEmpty()) {
			node.south = 0;
			node.north = 0;
		}
	}

	// --- Extent maintenance. The longitude extent here is a
	// west-eastward
	// arc; a box that crosses the antimeridian collapses the extent to the
	// whole band.

	private void expandToInclude(Node node, GeoSpan box) {
		node.south = Math.min(node.south, box.southLatitude());
		node.north = Math.max(node.north, box.northLatitude());
		if (node.longitudeWhole)
			return;
		if (box.crossesAntimeridian()) {
			node.longitudeWhole = true;
			return;
		}
		absorbLongitudeArc(node, box.westLongitude(), box.eastLongitude());
	}

	private void expandToIncludeNode(Node node, Node child) {
		node.south = Math.min(node.south, child.south);
		node.north = Math.max(node.north, child.north);
		if (node.longitudeWhole)
			return;
		if (child.longitudeWhole) {
			node.longitudeWhole = true;
			return;
		}
		if (!child.longitudeSet)
			return;
		absorbLongitudeArc(node, child.west, child.east);
	}

	private void expandToIncludeEntry(Node node, Entry entry) {
		if (entry.child != null)
			expandToIncludeNode(node, entry.child);
		else
			expandToInclude(node, entry.box);
	}

	// Widens the node's longitude extent to also cover the given arc. If the
	// union reaches a full turn of the band, the node simply covers it all.
	private void absorbLongitudeArc(Node node, double arcWest, double arcEast) {
		if (!node.longitudeSet) {
			node.west = arcWest;
			node.east = arcEast;
			node.longitudeSet = true;
			return;
		}
		// Node arc -180..0 absorbing 0..180 spans 360, so the node turns whole. Arc -170..10
		// absorbing 100..170 gives -170..170, which stays an arc.
		double newWest = Math.min(node.west, arcWest), newEast = Math.max(node.east, arcEast);
		if (newEast - newWest >= 360.0) {
			node.longitudeWhole = true;
			return;
		}
		node.west = newWest;
		node.east = newEast;
	}

	// --- Area and enlargement --------------------------------------------
	// "Area" here is latitude span times longitude span, with the longitude
	// span measured west eastward to east. A band that wraps covers the whole
	// circle. Enlargement is just the difference in these areas, so a box that
	// wraps is read the
	// same way throughout.

	private GeoSpan mbrOf(Node node) {
		return new GeoSpan(node.south, node.north, node.west, node.east);
	}

	private double area(Node node) {
		return area(mbrOf(node), node.longitudeWhole);
	}

	private double area(GeoSpan box) {
		return area(box, box.crossesAntimeridian());
	}

	/**
	 * Latitude 10..20 by longitude 30..50 gives 10 × 20 = 200. A whole band uses 360 for the
	 * width, and negative spans count as 0.
	 */
	private double area(GeoSpan box, boolean wholeLongitude) {
		double latitudeSpan = box.northLatitude() - box.southLatitude();
		double longitudeSpan = wholeLongitude ? 360.0
				: box.eastLongitude() - box.westLongitude();
		return Math.max(0, latitudeSpan) * Math.max(0, longitudeSpan);
	}

	private double combinedArea(GeoSpan one, GeoSpan two) {
		double south = Math.min(one.southLatitude(), two.southLatitude()),
				north = Math.max(one.northLatitude(), two.northLatitude());
		boolean whole = one.crossesAntimeridian() || two.crossesAntimeridian();
		double west = Math.min(one.westLongitude(), two.westLongitude()),
				east = Math.max(one.eastLongitude(), two.eastLongitude());
		// Union covers a full turn of the band, if its reach in longitude does so.
		whole = whole || east - west >= 360.0;
		return area(new GeoSpan(south, north, west, east), whole);
	}

	private double enlargement(Node node, GeoSpan box) {
		double before = area(node);
		double south = Math.min(node.south, box.southLatitude()),
				north = Math.max(node.north, box.northLatitude());
		boolean whole = node.longitudeWhole || box.crossesAntimeridian();
		// A whole band makes area ignore these bounds, so the node's own are kept.
		double west = whole ? node.west : Math.min(node.west, box.westLongitude()),
				east = whole ? node.east : Math.max(node.east, box.eastLongitude());
		// Expanding to the box covers a full turn if its reach in longitude does so.
		whole = whole || east - west >= 360.0;
		// Node lat 0..10, lon 0..10 (area 100) taking box lat 5..15, lon 5..20 becomes 15 × 20 =
		// 300, an enlargement of 200.
		double after = area(new GeoSpan(south, north, west, east), whole);
		return after - before;
	}

	private GeoSpan boxOf(Entry entry) {
		// An inner entry's box is a snapshot of its child's current extent.
		return entry.box != null ? entry.box : mbrOf(entry.child);
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}
}
