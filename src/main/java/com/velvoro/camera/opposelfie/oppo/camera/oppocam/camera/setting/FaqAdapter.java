/*
 * Shows the FAQ as a list of question rows whose answers fold open and shut. The constructor reads
 * both string arrays once and sizes a per-row flag array to the questions. Binding sets each
 * answer's visibility from its flag, and a tap flips the flag and rebinds that row, so the open
 * state lives in the adapter and survives view recycling.
 */
package com.velvoro.camera.opposelfie.oppo.camera.oppocam.camera.setting;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvoro.camera.opposelfie.oppo.camera.oppocam.R;

/**
 * Questions and answers of the FAQ dialog (string arrays faq_questions / faq_answers); tapping a
 * question shows or hides its answer.
 */
public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {

    private final String[] questions;
    private final String[] answers;
    /**
     * One flag per question index; all start false, so every answer is hidden at first.
     */
    private final boolean[] expanded;

    public FaqAdapter(Context context) {
        questions = context.getResources().getStringArray(R.array.faq_questions);
        answers = context.getResources().getStringArray(R.array.faq_answers);
        expanded = new boolean[questions.length];
    }

    @NonNull
    @Override
    public FaqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_faq, parent, false);
        return new FaqViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final FaqViewHolder holder, int position) {
        holder.question.setText(questions[position]);
        // Answers are matched to questions by index; a question with no matching answer shows an
        // empty answer, and answers beyond the last question are never shown.
        holder.answer.setText(position < answers.length ? answers[position] : "");
        holder.answer.setVisibility(expanded[position] ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because the holder may have been rebound since
                // this listener was set; NO_POSITION means the row has no current place in the
                // list, so the tap is ignored.
                int index = holder.getAdapterPosition();
                if (index != RecyclerView.NO_POSITION) {
                    expanded[index] = !expanded[index];
                    notifyItemChanged(index);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return questions.length;
    }

    static class FaqViewHolder extends RecyclerView.ViewHolder {
        final TextView question;
        final TextView answer;

        FaqViewHolder(View itemView) {
            super(itemView);
            question = itemView.findViewById(R.id.tv_faq_question);
            answer = itemView.findViewById(R.id.tv_faq_answer);
        }
    }
}
