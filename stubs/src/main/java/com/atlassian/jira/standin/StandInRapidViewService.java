// Stands in for the Jira host: the agile boards (rapid views) of the data file.
package com.atlassian.jira.standin;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.rapid.view.RapidViewService;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * Finds a board by id: a valid outcome holding it, or an invalid one with an error message.
 */
public class StandInRapidViewService implements RapidViewService {

    private final StandInData data;

    public StandInRapidViewService(StandInData data) {
        this.data = data;
    }

    @Override
    public ServiceOutcome<RapidView> getRapidView(ApplicationUser user, Long id) {
        // The user is ignored here; Jira Software also checks that the user may see the board.
        ObjectNode board = id == null ? null : data.board(String.valueOf(id));
        RapidView view = board == null ? null
                : new RapidView(board.path("id").asLong(), board.path("name").asText(), board.path("filterId").asLong());
        List<String> errors = view == null ? List.of("The board with id " + id + " does not exist") : List.of();
        return new ServiceOutcome<>() {
            @Override
            public boolean isValid() {
                return view != null;
            }

            @Override
            public RapidView getValue() {
                return view;
            }

            @Override
            public List<String> getErrors() {
                return errors;
            }
        };
    }
}
