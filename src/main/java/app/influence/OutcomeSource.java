/*
 * Holds the direct and indirect bodies of an outcome source and turns them into JSON. Either body
 * may be null. The with methods replace a body through its setter and return the same instance, so
 * calls can be chained.
 */
package app.influence;

import org.json.JSONException;
import org.json.JSONObject;

public final class OutcomeSource {
    private OutcomeSourceBody directBody;
    private OutcomeSourceBody indirectBody;

    public OutcomeSource(OutcomeSourceBody directBody, OutcomeSourceBody indirectBody) {
        this.directBody = directBody;
        this.indirectBody = indirectBody;
    }

    public final OutcomeSourceBody getDirectBody() {
        return this.directBody;
    }

    public final OutcomeSourceBody getIndirectBody() {
        return this.indirectBody;
    }

    /**
     * Mutates this instance rather than building a copy.
     */
    public final OutcomeSource withDirectBody(OutcomeSourceBody directBody) {
        setDirectBody(directBody);
        return this;
    }

    public final void setDirectBody(OutcomeSourceBody directBody) {
        this.directBody = directBody;
    }

    public final OutcomeSource withIndirectBody(OutcomeSourceBody indirectBody) {
        setIndirectBody(indirectBody);
        return this;
    }

    public final void setIndirectBody(OutcomeSourceBody indirectBody) {
        this.indirectBody = indirectBody;
    }

    /**
     * A key is added only for a non-null body, so with both bodies null the result is an empty
     * object; a JSONException from a body's toJson propagates.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        OutcomeSourceBody directBody = this.directBody;
        if (directBody != null) {
            jsonObject.put("direct", directBody.toJson());
        }
        OutcomeSourceBody indirectBody = this.indirectBody;
        if (indirectBody != null) {
            jsonObject.put("indirect", indirectBody.toJson());
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "OSOutcomeSource{directBody=" + this.directBody + ", indirectBody=" + this.indirectBody + '}';
    }
}
