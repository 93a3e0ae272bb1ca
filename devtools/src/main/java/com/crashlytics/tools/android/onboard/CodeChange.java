package com.crashlytics.tools.android.onboard;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a complex set of changes to a code file that needs to be applied atomically.
 */
public class CodeChange {

    /**
     * Kept sorted by position from construction on, because applyChange runs the changes in list
     * order and Code implementations expect increasing positions.
     */
    private final List<BlockChange> _changes;
    private final String _changeTitle;
    private final Code _targetCode;

    /**
     * Abstract base class for all types of changes.
     */
    public static abstract class BlockChange implements Comparable<BlockChange> {
        /**
         * Offsets refer to the original text. They are never shifted by earlier changes. An
         * Insertion has _start == _end.
         */
        protected final int _start;
        protected final int _end;

        public BlockChange(int start, int end) {
            _start = start;
            _end = end;
        }

        public int getStart() {
            return _start;
        }

        public int getEnd() {
            return _end;
        }

        /**
         * Changes are ordered by ascending start. At an equal start, a Deletion sorts after any
         * other change, so inserted text survives and the original text at that position is
         * removed. For "abcdef" with Insertion(2,"X") and Deletion(2,4), the result is "abXef".
         * Ties that involve no Deletion compare as 0 and keep their input order, because
         * Collections.sort is stable.
         */
        public int compareTo(BlockChange o) {
            int compare = _start - o.getStart();
            if (compare == 0) {
                // At the same position, deletions are ordered after other changes.
                if (this instanceof Deletion) {
                    compare = +1;
                } else if (o instanceof Deletion) {
                    compare = -1;
                }
            }

            return compare;
        }

        /**
         * The base class applies nothing. Deletion and Insertion override this.
         */
        public void applyChange(Code code) throws Code.CodeModificationException {
            // To be implemented by subclasses.
        }

        @Override
        public String toString() {
            return "Change from position "+_start+" to "+_end+":";
        }
    }

    /**
     * Represents a chunk of changes to remove.
     */
    public static class Deletion extends BlockChange {
        public Deletion(int startOffset, int endOffset) {
            super(startOffset, endOffset);
        }

        @Override
        public void applyChange(Code code) throws Code.CodeModificationException {
            // Code.delete takes a character count, not an end offset, so Deletion(10,15) removes 5
            // characters.
            code.delete(_start, _end - _start);
        }

        @Override
        public String toString() {
            return "Delete from position "+_start+" to "+_end+":";
        }

        @Override
        public boolean equals(Object aThat) {
            if (this == aThat) return true;
            if (!(aThat instanceof Deletion)) return false;
            Deletion that = (Deletion)aThat;
            return that._start == this._start && that._end == this._end;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result * (_start+10);
            result = prime * result * (_end+10);
            return result;
        }
    }

    /**
     * Represents a chunk of changes to insert.
     */
    public static class Insertion extends BlockChange {
        private final String _content;
        public Insertion(int startOffset, String content) {
            super(startOffset, startOffset);
            _content = content;
        }

        @Override
        public void applyChange(Code code) throws Code.CodeModificationException {
            code.insert(_start, _content);
        }

        @Override
        public String toString() {
            return "Insert at position "+_start+":\n"
                    + _content;
        }

        @Override
        public boolean equals(Object aThat) {
            if (this == aThat) return true;
            if (!(aThat instanceof Insertion)) return false;
            Insertion that = (Insertion)aThat;
            return that._start == this._start && that._end == this._end && that._content.equals(_content);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result * (_start+10);
            result = prime * result * (_end+10);
            result = prime * result * (_content == null ? 0 : _content.hashCode());
            return result;
        }
    }

    /**
     *  Convenience factory to create a code change with no changes.
     */
    public static CodeChange createEmptyChange(String changeTitle){
        // The change list is empty, so isEmpty() returns true and applying the change only calls
        // start and complete on the stub.
        return new CodeChange(changeTitle, new StubCode(""), Collections.<BlockChange>emptyList());
    }

    /**
     * Creates a change with the given title, target code and block changes.
     */
    public CodeChange(String changeTitle, Code targetCode, Collection<BlockChange> changes) {
        // Nulls are rejected up front, so no other method checks these fields.
        if (null == changeTitle) {
            throw new IllegalArgumentException("Change title must not be null.");
        }
        if (null == targetCode) {
            throw new IllegalArgumentException("Target Code must not be null.");
        }
        if (null == changes) {
            throw new IllegalArgumentException("Changes must not be null.");
        }

        _changeTitle = changeTitle;
        _targetCode = targetCode;
        // The changes are copied so that sorting never reorders the caller's collection and later
        // edits to it have no effect here.
        _changes = new LinkedList<BlockChange>(changes);

        // Sorted so that the changes are applied in increasing order of position.
        Collections.sort(_changes);
    }

    /**
     * Returns the target Code object of the code to be changed.
     */
    public Code getTarget() {
        return _targetCode;
    }

    /**
     * Used to ensure that a list of changes are the same, if they are both null they are the same.
     */
    public static boolean isSame(List<CodeChange> onboardChanges1, List<CodeChange> onboardChanges2) {
        // we have two null lists, they are the same
        if (onboardChanges1 == null && onboardChanges2 == null) {
            return true;
        } else {
            // both lists present with the same size: compare element by element, otherwise return false
            if (onboardChanges1 != null && onboardChanges2 != null
                    && onboardChanges1.size() == onboardChanges2.size()) {
                Iterator<CodeChange> onboardChanges1Itr = onboardChanges1.iterator();
                Iterator<CodeChange> onboardChanges2Itr = onboardChanges2.iterator();
                boolean isSame = true;
                while (onboardChanges1Itr.hasNext() && onboardChanges2Itr.hasNext()) {
                    CodeChange change1 = onboardChanges1Itr.next();
                    CodeChange change2 = onboardChanges2Itr.next();
                    if (!change1.isSameAs(change2))
                        isSame = false;
                }
                return isSame;
            } else {
                return false;
            }
        }
    }

    /**
     * @return true if this onboard change is the same as that
     */
    public boolean isSameAs(CodeChange that) {
        try {
            // Block changes compare with List.equals, which uses Deletion and Insertion equals.
            // Targets compare by their current text, and a failed read counts as "not the same".
            return this._changeTitle.equals(that._changeTitle) && this._changes.equals(that._changes) && this._targetCode.getCode().equals(that._targetCode.getCode());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Applies the changes specified to the Code parameter provided.
     */
    public void applyChange(Code code) throws Code.CodeModificationException {
        // start() always comes before the first change. complete() runs in finally, so it is
        // called even when a change throws; the exception still propagates.
        try {
            code.start();
            for (BlockChange change : _changes) {
                change.applyChange(code);
            }
        } catch (Code.CodeModificationException exception) {
            throw exception;
        } finally {
            code.complete();
        }
    }

    /**
     * Applies the changes using the target code supplied to the CodeChange on construction.
     */
    public void applyChange() throws Code.CodeModificationException {
        applyChange(_targetCode);
    }

    public String getTitle() {
        return _changeTitle;
    }

    /**
     * Dry run: the changes are replayed into a recording Code. Insertions are counted, and any
     * deletion only switches the word to "change". Example: one Deletion plus one Insertion gives
     * "title (1 change)", three Insertions give "title (3 additions)", and no Insertions give
     * "title (no additions)". A failure returns the bare title.
     */
    public String getPrettyTitle() {
        // count the number of changes applied in transit
        final AtomicInteger numChanges = new AtomicInteger(0);
        final AtomicBoolean hasDeletions = new AtomicBoolean(false);
        final Code changeVisitor = new StubCode("") {
            @Override
            public void delete(int start, int numChars) throws Code.CodeModificationException { hasDeletions.set(true); }

            @Override
            public void insert(int start, String text) throws Code.CodeModificationException { numChanges.incrementAndGet(); }

            // Overridden to do nothing, so the dry run ends without side effects from complete.
            @Override
            public void complete() throws Code.CodeModificationException {}
        };

        // apply changes through the custom code
        try {
            applyChange(changeVisitor);

            String changeOrAddition = (hasDeletions.get()) ? "change" : "addition";

            if (numChanges.get() == 0) {
                return String.format("%s (no %ss)", _changeTitle, changeOrAddition);
            } else if (numChanges.get() == 1) {
                return String.format("%s (1 %s)", _changeTitle, changeOrAddition);
            } else {
                return String.format("%s (%s %ss)", _changeTitle, numChanges.get(), changeOrAddition);
            }
        } catch (Code.CodeModificationException codeModificationException) {
            return String.format("%s", _changeTitle);
        }
    }

    public boolean isEmpty() {
        return _changes.size() == 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (_changes.size() == 0) {
            builder.append("Did not detect any changes required to ");
            builder.append(_changeTitle);
        } else {
            builder.append("Updating ");
            builder.append(_changeTitle);
            builder.append(" with the following changes:\n");

            for (BlockChange change : _changes) {
                builder.append("---------------------------------------------\n");
                builder.append(change);
                builder.append("\n");
            }
            builder.append("---------------------------------------------");
        }
        return builder.toString();
    }

    /**
     * Returns the internal sorted list, not a copy. Modifying it changes what applyChange does.
     */
    public List<BlockChange> getChanges(){
        return _changes;
    }
}
