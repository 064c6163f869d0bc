/*
 * Produces a greedy nearest-neighbour visiting order over a square matrix of shortest-path
 * weights, starting from a given index. A stack holds the current route: the top vertex moves to
 * its cheapest unvisited neighbour, and when none is left it is popped so the search falls back to
 * the vertex before it.
 */
package com.sollezo.map.navigation.favorites;

import com.sollezo.map.navigation.ShortestPath;

import java.util.ArrayList;
import java.util.Stack;

public class TSPCalculator {
    private Stack<Integer> visitStack;
    private int vertexCount; // number of vertices for TSP

    public TSPCalculator() {
        visitStack = new Stack<>();
    }

    public ArrayList<Integer> calculateTsp(ShortestPath[][] data, int vertexIndex) {
        ArrayList<Integer> shortestPathIndexes = new ArrayList<>();
        shortestPathIndexes.add(vertexIndex);
        vertexCount = (data[0]).length;
        int[] visited = new int[vertexCount + 1];
        visited[vertexIndex] = 1;
        visitStack.push(vertexIndex);
        int element, child;
        System.out.println("\n The cities are visited as follows: \n");
        System.out.print(vertexIndex + "\t");
        while (!visitStack.isEmpty()) {
            element = visitStack.peek();
            child = 0;
            // Only weights below Integer.MAX_VALUE can be chosen.
            double min = Integer.MAX_VALUE;
            // Starts at 1, so index 0 is never chosen as a next stop; the start index should
            // therefore be 0.
            for (int i = 1; i < vertexCount; i++) {
                if (data[element][i].getWeight() > -1 && visited[i] == 0) {
                    double tempMin = data[element][i].getWeight();
                    if (min > tempMin) {
                        min = tempMin;
                        child = i;
                    }
                }
            }
            // child stays 0 when no unvisited neighbour has a weight above -1. Example: from 0
            // with weights 5 to 1 and 3 to 2, then 4 from 2 to 1, the order is [0,2,1] and the
            // stack then empties by pops.
            if (child != 0) {
                visited[child] = 1;
                visitStack.push(child);
                System.out.print(child + "\t");
                shortestPathIndexes.add(child);
            } else {
                visitStack.pop();
            }
        }

        return shortestPathIndexes;
    }
}
