/*
 * Loads an ensemble of binary decision trees from a URL, gunzipping when the URL ends in .gz. It
 * can write the trees back out as an indented text listing or a compact binary form. The
 * constructor peeks at two bytes to choose the binary or the text reader, then calls that reader
 * repeatedly; each call returns one tree until none is left. Both readers build trees with the
 * same stack helpers: inner nodes are Node predicates on one feature, and leaves are boxed floats.
 * Subclasses supply predict from the trees list, which Node.eval can walk.
 */
package com.fenrerix.core.ml;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A RandomForest (ensemble) prediction model, read from a text or binary
 * description of its trees.
 *
 */
public abstract class RandomForest {
    private static final Logger logger = LoggerFactory.getLogger(RandomForest.class);
    /**
     * Filled only by the constructor, holding one root per tree in file order; the constructor
     * fails if the list stays empty.
     */
    protected final List<Node> trees = new ArrayList<>();

    private final URL source;

    public RandomForest(URL source) throws IOException {
        this.source = source;
        // The suffix test ignores case, so "model.GZ" is decompressed as well.
        final boolean isZipped = source.toString().toLowerCase().endsWith(".gz");
        try (final InputStream sourceStream = source.openStream();
             final BufferedInputStream modelInputStream = new BufferedInputStream(isZipped ? new GZIPInputStream(sourceStream) : sourceStream)) {
            // Marks the stream before peeking so that reset rewinds it, and the chosen reader sees
            // the data from its first byte.
            modelInputStream.mark(2);
            final int firstByte = modelInputStream.read();
            final int secondByte = modelInputStream.read();
            modelInputStream.reset();
            // Output from toBinary starts with the version tag 'R' followed by the first tree tag
            // 'T', which is exactly this pair; any other start is parsed as text.
            if (firstByte == 'R' && secondByte == 'T') {
                // model appears to be binary -> load
                final DataInputStream in = new DataInputStream(modelInputStream);
                Node node;
                // Each call consumes one tree, including the tag that ends it; a null result means
                // the stream is exhausted.
                while ((node = readBinaryTree(in)) != null) {
                    trees.add(node);
                }
            } else {
                // assume model is a text file
                final BufferedReader in = new BufferedReader(new InputStreamReader(modelInputStream, StandardCharsets.US_ASCII));
                Node node;
                while ((node = readTextTree(in)) != null) {
                    trees.add(node);
                }
            }
        }
        // A text source without any If line, for example, produces no trees and fails here.
        if (trees.isEmpty()) throw new IOException("Failed to read trees from "+source);
        if (logger.isDebugEnabled()) logger.debug("Found "+trees.size()+" trees.");
    }

    private static Node readTextTree(final BufferedReader in) throws IOException {
        // Matches lines such as "If (feature 3 <= 0.5)" or "If (feature 2 in {1.0,4.0})"; group 3
        // holds the raw threshold or set text.
        final Pattern ifPattern = Pattern.compile("If \\(feature (\\d+) (in|not in|<=|>) (.*)\\)");
        // Accepts decimals such as 0.25, -1.5, 1.5E-4 or 1.0E10.
        final Pattern predictPattern = Pattern.compile("Predict: (-?\\d+\\.\\d+(E-?\\d+)?)");
        Node root = null;
        String line;
        final List<Node> stack = new ArrayList<>();
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("RandomForest")) {
                // In the layout toDebugString writes, the line after the header is the first
                // "Tree" line; consuming it here keeps the first call from stopping at once with a
                // null root.
                in.readLine(); // we're also skipping the line that follows here!
            } else if (line.startsWith("Tree")) {
                // A "Tree" line ends the current tree and is itself consumed, so the next call
                // starts with that tree's body. "Else" lines match no branch and are ignored,
                // because stack position alone decides left or right.
                return root;
            } else if (line.startsWith("If")) {
                final Matcher matcher = ifPattern.matcher(line);
                // The result of matches() is not checked, so a line that does not fit the pattern
                // makes group() throw IllegalStateException.
                matcher.matches();
                final int featureIndex = Integer.parseInt(matcher.group(1));
                final String operator = matcher.group(2);
                final String threshold = matcher.group(3);
                final Node node;
                if ("<=".equals(operator)) {
                    node = new LessOrEqual(Float.parseFloat(threshold), featureIndex);
                } else if (">".equals(operator)) {
                    node = new Greater(Float.parseFloat(threshold), featureIndex);
                } else if ("in".equals(operator)) {
                    node = new In(parseFloatArray(threshold), featureIndex);
                } else if ("not in".equals(operator)) {
                    node = new NotIn(parseFloatArray(threshold), featureIndex);
                } else {
                    node = null;
                }
                root = attachNode(root, stack, node);
            } else if (line.startsWith("Predict")) {
                final Matcher matcher = predictPattern.matcher(line);
                matcher.matches();
                // The label becomes a boxed Float leaf, which attachChild places in the nearest
                // open child slot.
                final float label = Float.parseFloat(matcher.group(1));
                attachChild(stack, label);
            }
        }
        // At end of input this returns the last tree; the call after it reads nothing and returns
        // null, which ends the constructor's loop.
        return root;
    }

    private static Node readBinaryTree(final DataInput in) throws IOException {
        Node root = null;
        final List<Node> stack = new ArrayList<>();
        for (;;) {
            final byte nodeTypeOrMarker;
            try {
                // End of file closes the last tree; a call that hits end of file before reading
                // anything returns null.
                nodeTypeOrMarker = in.readByte();
            } catch (EOFException e) {
                return root;
            }
            switch (nodeTypeOrMarker) {
                case TREE_MARKER:
                    return root;
                case LESS_OR_EQUAL_MARKER:
                    // Java evaluates arguments left to right, so the float threshold is read
                    // before the feature index, the same order Node.write emits them.
                    root = attachNode(root, stack, new LessOrEqual(in.readFloat(), in.readUnsignedShort()));
                    break;
                case IN_MARKER:
                    // The set, written as its length and then its floats, comes before the feature
                    // index, as In.writePredicate followed by Node.write produce it.
                    root = attachNode(root, stack, new In(readFloatArray(in), in.readUnsignedShort()));
                    break;
                case NOT_IN_MARKER:
                    root = attachNode(root, stack, new NotIn(readFloatArray(in), in.readUnsignedShort()));
                    break;
                case GREATER_MARKER:
                    root = attachNode(root, stack, new Greater(in.readFloat(), in.readUnsignedShort()));
                    break;
                case PREDICT_MARKER:
                    attachChild(stack, in.readFloat());
                    break;
                case VERSION_MARKER:
                    // Skips one byte after 'R'. In toBinary output that byte is the first 'T', so
                    // the first call goes straight into the first tree's nodes instead of
                    // returning an empty root.
                    in.readByte();
                    break;
                default:
                    // Any unknown tag byte aborts loading.
                    throw new IllegalArgumentException();
            }
        }
    }

    private static float[] readFloatArray(final DataInput in) throws IOException {
        // The length is an unsigned 16-bit value, so a set holds from 0 to 65535 floats.
        final int len = in.readUnsignedShort();
        final float[] result = new float[len];
        for (int i=0;i<len; ++i) {
            result[i] = in.readFloat();
        }
        return result;
    }

    /**
     * The first node of a tree becomes its root, and each later node becomes a child of the open
     * parent. Every node is pushed so that its own children can follow it, which makes both
     * readers consume trees in pre-order.
     */
    private static Node attachNode(Node root, final List<Node> stack, final Node node) {
        if (stack.isEmpty()) {
            root = node;
        } else {
            attachChild(stack, node);
        }
        stack.add(node);
        return root;
    }

    /**
     * Pops parents whose two slots are both filled, then fills left before right. Example: If A,
     * Predict 0, If B, Predict 1, Predict 2 gives A.left=0, A.right=B, B.left=1 and B.right=2.
     */
    private static void attachChild(List<Node> stack, Object node) {
        Node parent = stack.get(stack.size() - 1);
        while(parent.getLeftChild() != null && parent.getRightChild() != null) {
            stack.remove(stack.size() - 1);
            parent = stack.get(stack.size() - 1);
        }
        if (parent.getLeftChild() == null) parent.setLeftChild(node);
        else parent.setRightChild(node);
    }

    private static float[] parseFloatArray(final String text) {
        // Braces and commas act as separators, so "{1.0,4.0}" yields [1.0, 4.0] and "{}" yields an
        // empty array.
        final StringTokenizer st = new StringTokenizer(text, "{,}");
        final float[] result = new float[st.countTokens()];
        for (int i=0; st.hasMoreTokens(); ++i) {
            result[i] = Float.parseFloat(st.nextToken());
        }
        return result;
    }

    public abstract float predict(float[] features);

    /**
     * Uses the layout readTextTree parses: a header, one "Tree i:" line per tree, then indented
     * If, Else and Predict lines.
     */
    public String toDebugString() {
        try {
            final StringWriter out = new StringWriter();
            out.write("RandomForest\n");
            for (int i=0; i<trees.size(); ++i) {
                out.write("Tree " + i + ":\n");
                writeDebugTree(out, "", trees.get(i));
            }
            return out.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Recurses into the left child and loops on the right, adding one space of indent per level; a
     * child that is neither a Node nor a Number, such as an unfilled slot, prints nothing.
     */
    private static void writeDebugTree(final Writer out, String indent, Object node) throws IOException {
        while(true) {
            if (node instanceof Number) {
                out.write(indent + "Predict: " + node.toString() + "\n");
                return;
            }
            if (!(node instanceof Node)) return;
            final Node n = (Node) node;
            out.write(indent + n.toString() + "\n");
            writeDebugTree(out,indent + " ",n.getLeftChild());
            out.write(indent + "Else\n");
            node = n.getRightChild();
            indent = indent+" ";
        }
    }

    public byte[] toBinary() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // The leading 'R' and the 'T' before each tree give the constructor its two-byte
            // signature and give readBinaryTree its tree boundaries.
            out.writeByte(VERSION_MARKER);
            for (final Node tree : trees) {
                out.writeByte(TREE_MARKER);
                writeBinaryTree(out, tree);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            //should never happen
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes in pre-order, as writeDebugTree does: the node, then its left subtree, then its right
     * subtree through the loop. Leaves become 'P' plus a float, the layout readBinaryTree rebuilds
     * with attachNode and attachChild.
     */
    private static void writeBinaryTree(final DataOutput out, Object node) throws IOException {
        while(true) {
            if (node instanceof Number) {
                out.writeByte(PREDICT_MARKER);
                out.writeFloat(((Number) node).floatValue());
                return;
            }
            if (!(node instanceof Node)) return;
            final Node n = (Node) node;
            n.write(out);
            writeBinaryTree(out, n.getLeftChild());
            node = n.getRightChild();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()+"{"+
            "numTrees="+trees.size()+
            ",model="+source+
            '}';
    }

    /**
     * These single-byte tags mark records in the binary format; 'R' and 'T' also form the file
     * signature the constructor checks.
     */
    private static final byte PREDICT_MARKER = 'P';
    private static final byte TREE_MARKER = 'T';
    private static final byte VERSION_MARKER = 'R';
    private static final byte LESS_OR_EQUAL_MARKER = '<';
    private static final byte GREATER_MARKER = '>';
    private static final byte IN_MARKER = 'e';
    private static final byte NOT_IN_MARKER = 'n';

    /**
     * An inner node tests one feature value, and each child slot holds either another Node or a
     * Number leaf.
     */
    protected static abstract class Node implements Predicate<Float> {

        private final int featureIndex;

        private Object leftChild;
        private Object rightChild;

        public Node(int featureIndex) {
            this.featureIndex = featureIndex;
        }

        public void setLeftChild(Object leftChild) {
            this.leftChild = leftChild;
        }

        public void setRightChild(Object rightChild) {
            this.rightChild = rightChild;
        }

        public Object getLeftChild() {
            return leftChild;
        }

        public Object getRightChild() {
            return rightChild;
        }

        /**
         * Walks down from this node, taking the left child when the test is true and the right
         * child otherwise, until the target is not a Node. The result is the leaf value, or null
         * if a slot was never filled, and features needs an entry at every index the tree tests.
         */
        public Object eval(final float[] features) {
            Node currentNode;
            Object targetValue = test(features[featureIndex]) ? leftChild : rightChild;
            while(targetValue instanceof Node) {
                currentNode = (Node) targetValue;
                targetValue = currentNode.test(features[currentNode.featureIndex]) ? currentNode.leftChild : currentNode.rightChild;
            }
            return targetValue;
        }

        protected String toString(final String constraint) {
            return "If (feature "+featureIndex+" "+constraint+")";
        }

        protected abstract void writePredicate(final DataOutput out) throws IOException;

        public void write(final DataOutput out) throws IOException {
            writePredicate(out);
            // The feature index is written after the predicate, which is why both binary readers
            // read it last.
            out.writeShort(featureIndex);
        }
    }

    private static class LessOrEqual extends Node {

        private final float value;

        public LessOrEqual(float value, int featureIndex) {
            super(featureIndex);
            this.value = value;
        }

        @Override
        public String toString() {
            return toString("<= "+value);
        }

        @Override
        public void writePredicate(final DataOutput out) throws IOException {
            out.writeByte(LESS_OR_EQUAL_MARKER);
            out.writeFloat(value);
        }

        @Override
        public boolean test(Float aFloat) {
            // A value equal to the threshold goes left; a NaN feature fails both this test and the
            // Greater test, so it goes right.
            if (aFloat <= value) return true;
            return false;
        }
    }

    private static class Greater extends Node {

        private final float value;

        public Greater(float value, int featureIndex) {
            super(featureIndex);
            this.value = value;
        }

        @Override
        public String toString() {
            return toString("> "+value);
        }

        @Override
        public void writePredicate(final DataOutput out) throws IOException {
            out.writeByte(GREATER_MARKER);
            out.writeFloat(value);
        }

        @Override
        public boolean test(Float aFloat) {
            if (aFloat > value) return true;
            return false;
        }
    }

    private static class In extends Node {

        private final float[] values;

        public In(float[] values, int featureIndex) {
            super(featureIndex);
            this.values = values;
        }

        @Override
        public String toString() {
            // Prints the set as {1.0,4.0}, without spaces, so parseFloatArray can read it back
            // from the debug text.
            return toString("in "+ Arrays.toString(values).replace('[', '{').replace(']', '}').replace(" ", ""));
        }

        @Override
        public void writePredicate(final DataOutput out) throws IOException {
            out.writeByte(IN_MARKER);
            out.writeShort(values.length);
            for (float value : values) {
                out.writeFloat(value);
            }
        }

        @Override
        public boolean test(final Float aFloat) {
            for (float value : values) {
                // Uses exact float equality, so 2.0000001 does not match a stored 2.0.
                if (value == aFloat) return true;
            }
            return false;
        }
    }

    private static class NotIn extends Node {

        private final float[] values;

        public NotIn(float[] values, int featureIndex) {
            super(featureIndex);
            this.values = values;
        }

        @Override
        public String toString() {
            return toString("not in "+ Arrays.toString(values).replace('[', '{').replace(']', '}').replace(" ", ""));
        }

        @Override
        public void writePredicate(final DataOutput out) throws IOException {
            out.writeByte(NOT_IN_MARKER);
            out.writeShort(values.length);
            for (float value : values) {
                out.writeFloat(value);
            }
        }

        @Override
        public boolean test(final Float aFloat) {
            for (float value : values) {
                // Inverts In: returns false on any exact match and true otherwise, including for
                // an empty set.
                if (value == aFloat) return false;
            }
            return true;
        }
    }
}
